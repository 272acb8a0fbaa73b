/*
 * Collects the string keys for per-user settings. Unlike the other configuration enums, these keys
 * share no common prefix, so each one is written out in full.
 */
package br.com.pelrivo.model.general.configurations

enum class UserConfiguration(val value: String) {
    USER_ID("userID"),
    SHOW_SEARCH_LANGUAGE("configurations_searchLanguage"),
    CURRENT_SEARCH_LANGUAGE("preferences_searchLanguage"),
    PUSH_SPOILERS("preferences_push_spoilers"),
    PUSH_BANNEDS("preferences_push_banneds"),
    PUSH_TOP8("preferences_push_top8"),
    PUSH_FEED("preferences_push_news"),
    DECK_VISUALIZATION_MODE("deck_visualization_mode"),
    PATREON_NAME("patreonName"),
    PATREON_TIER("patreonTier");
}
