/*
 * Holds one string key per toolbox entry, each under the toolbox_configuration_ prefix, so code
 * picks an entry by constant instead of by raw text.
 */
package br.com.pelrivo.model.general.configurations

enum class ToolboxConfiguration(val value: String) {
    BUY("toolbox_configuration_buy"),
    CUBE_COBRA("toolbox_configuration_cubeCobra"),
    DECK_STATS("toolbox_configuration_deckStats"),
    DOWNLOAD("toolbox_configuration_download"),
    EDH_REC("toolbox_configuration_edhRec"),
    GATHERER("toolbox_configuration_gatherer"),
    MTG_TOP8("toolbox_configuration_mtgTop8"),
    TCG_PLAYER("toolbox_configuration_tcgPlayer");
}
