/*
 * Names one string key per news feed, each under the feeds_visibility_ prefix, so callers refer to
 * a feed's visibility setting by constant.
 */
package br.com.pelrivo.model.general.configurations

enum class FeedConfiguration(val value: String) {
    CARD_KINGDOM("feeds_visibility_cardkingdom"),
    CARDS_REALM("feeds_visibility_cardsRealm"),
    CHANNEL_FB("feeds_visibility_channelFB"),
    LIGAMAGIC("feeds_visibility_ligamagic"),
    MTG_GOLDFISH("feeds_visibility_mtgGoldfish"),
    MYP("feeds_visibility_myp"),
    SCG("feeds_visibility_scg"),
    TCG_PLAYER("feeds_visibility_tcgPlayer"),
}
