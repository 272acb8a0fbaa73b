/*
 * Names one string key per push notification category, each under the
 * configurations_notifications_ prefix.
 */
package br.com.pelrivo.model.general.configurations

enum class PushConfiguration(val value: String) {
    BANNEDS("configurations_notifications_showBanneds"),
    EVENTS("configurations_notifications_showEvents"),
    FEEDS("configurations_notifications_showFeeds"),
    SPOILERS("configurations_notifications_showSpoilers");
}
