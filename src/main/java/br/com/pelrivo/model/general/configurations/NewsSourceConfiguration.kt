/*
 * Gives each news source a string key under the configurations_newsSource_ prefix, with value
 * holding the exact key text callers read.
 */
package br.com.pelrivo.model.general.configurations

enum class NewsSourceConfiguration(val value: String) {
    CARDS_REALM("configurations_newsSource_cardsRealm"),
    CHANNEL_FIREBALL("configurations_newsSource_channelFB"),
    LIGAMAGIC("configurations_newsSource_ligamagic"),
    MTG_GOLDFISH("configurations_newsSource_mtgGoldfish"),
    SCG("configurations_newsSource_scg"),
    MYP("configurations_newsSource_mypCards");
}
