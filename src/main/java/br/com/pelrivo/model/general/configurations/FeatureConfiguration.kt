/*
 * Lists the app's switchable features as enum constants, each paired with a fixed string key in
 * value, all starting with the features_configuration_ prefix. Nothing here reads or writes those
 * keys; the enum only names them, so other code can pick a feature by constant instead of typing
 * the raw string.
 */
package br.com.pelrivo.model.general.configurations

/**
 * value is the only link between a constant and its key. Renaming a constant leaves the key
 * unchanged, but editing a string changes the key that every caller reading value will see.
 */
enum class FeatureConfiguration(val value: String) {
    BANNED_CARDS("features_configuration_bannedCards"),
    BINDER("features_configuration_binder"),
    DECK_ANALYTICS("features_configuration_deckAnalytics"),
    DECK_NOTES("features_configuration_deckNotes"),
    DECK_SHEET("features_configuration_deckSheet"),
    DECK_SIMULATOR("features_configuration_deckSimulator"),
    DECK_VISUAL_VIEW("features_configuration_deckVisualView"),
    LEGAL_SETS("features_configuration_legalSets"),
    MY_DECKS("features_configuration_myDecks"),
    STOCKS("features_configuration_stocks"),
    TOP_CARDS("features_configuration_topCards"),
    PARTNERS("features_configuration_partners"),
    ROUND_CALCULATOR("features_configuration_roundCalculator"),
    SPOILERS("features_configuration_spoilers"),

    SPOILER_LIST("features_configuration_spoilerList"),
    EVENTS("features_configuration_events"),
    STORE_LOCATOR("features_configuration_storeLocator"),
    STORE_WEBSITES("features_configuration_storeWebsites"),
    TOURNAMENT_LOCATOR("features_configuration_tournamentLocator"),
    WORLD_TRADER("features_configuration_worldTrader"),
    LIFE_COUNTER("features_configuration_lifeCounter"),
    CARD_SEARCH("features_configuration_cardSearch"),
    GOOGLE_SIGN_IN("features_configuration_googleSignIn"),
    MAINTENANCE("features_configuration_maintenance"),
    TCG_PRICE("features_configuration_tcgPrice"),
    METAGAME("features_configuration_metagame"),
    DECK_LIST_COUNT("features_configuration_decklistCount"),
    DECK_NAME_CHANGE("features_configuration_deckNameChange"),
    DECK_DUPLICATE("features_configuration_deckDuplicate"),
    EXPORT_MY_DECKS("features_configuration_exportMyDecks"),
    EXPORT_ARENA("features_configuration_exportArena"),
    EXPORT_MOL("features_configuration_exportMol"),
    CONFIGURATIONS("features_configuration_configurations"),
    NOTIFICATIONS("features_configuration_notifications"),
    MSG_GROUPS("features_configuration_msgGroups"),
    BOOK_RULES("features_configuration_bookRules"),
    PREVIEW("features_configuration_preview"),
    STORE_BANNERS("features_configuration_storeBanners"),
    PATREON("features_configuration_patreons"),
    ARENA_CODES("features_configuration_arena_Cores")
}
