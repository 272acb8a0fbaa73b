/*
 * Maps a configuration record of the Firebase Realtime Database onto two nested section objects
 * and one flag. Each is bound to its stored key by PropertyName on both getter and setter, and
 * unknown stored keys are skipped.
 */
package br.com.pelrivo.model.firebase

import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.PropertyName

@IgnoreExtraProperties
data class Configurations(
    @get:PropertyName("newsSource") @set:PropertyName("newsSource") var newsSource: NewsSourceConfiguration,
    @get:PropertyName("notifications") @set:PropertyName("notifications") var notifications: NotificationsConfiguration,
    @get:PropertyName("searchLanguageSelection") @set:PropertyName("searchLanguageSelection") var searchLanguageSelection: Boolean
) {
    /**
     * Firebase needs a no-argument constructor. A missing section keeps all its flags false.
     */
    constructor() : this(NewsSourceConfiguration(), NotificationsConfiguration(), false)
}
