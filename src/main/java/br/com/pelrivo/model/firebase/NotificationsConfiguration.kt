/*
 * Holds switches that choose which notification kinds are shown, bound to Firebase keys of the
 * same names.
 */
package br.com.pelrivo.model.firebase

import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.PropertyName

@IgnoreExtraProperties
data class NotificationsConfiguration(
    @get:PropertyName("showBanneds") @set:PropertyName("showBanneds") var showBanneds: Boolean,
    @get:PropertyName("showEvents") @set:PropertyName("showEvents") var showEvents: Boolean,
    @get:PropertyName("showFeeds") @set:PropertyName("showFeeds") var showFeeds: Boolean,
    @get:PropertyName("showSpoilers") @set:PropertyName("showSpoilers") var showSpoilers: Boolean
) {
    /**
     * Every switch starts false and keeps that value when Firebase has no entry for it.
     */
    constructor() : this(false, false, false, false)
}
