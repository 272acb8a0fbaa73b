/*
 * Holds one notification entry read from Firebase, where the stored key desc fills description.
 */
package br.com.pelrivo.model.firebase

import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.PropertyName

@IgnoreExtraProperties
data class Notification(
    @get:PropertyName("date") @set:PropertyName("date") var date: String,
    @get:PropertyName("title") @set:PropertyName("title") var title: String,
    @get:PropertyName("desc") @set:PropertyName("desc") var description: String,
    @get:PropertyName("url") @set:PropertyName("url") var url: String?
) {
    /**
     * Here url stays null, while the other fields default to empty strings.
     */
    constructor() : this("", "", "", null)
}
