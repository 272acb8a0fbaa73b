/*
 * Maps each news source to a string key under the preferences_news_ prefix, giving callers
 * constants instead of raw keys.
 */
package br.com.pelrivo.model.general.configurations

enum class FeedFilterConfiguration(val value: String) {
    LIGAMAGIC("preferences_news_ligamagic"),
    MTG_GOLDFISH("preferences_news_mtggoldfish"),
    CARDS_REALM("preferences_news_cardsrealm"),
    SCG("preferences_news_scg"),
    CHANNEL_FIREBALL("preferences_news_channelfireball"),
    MYP("preferences_news_mypcards");
}
