/*
 * Holds one partner record read from the Firebase Realtime Database, with each Kotlin property
 * mapped to a database key of a different name.
 */
package br.com.pelrivo.model.firebase

import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.PropertyName

@IgnoreExtraProperties
data class Partner(
    @get:PropertyName("isValidMembership") @set:PropertyName("isValidMembership") var membership: Boolean = false,
    @get:PropertyName("partnerDescription") @set:PropertyName("partnerDescription") var description: String = "",
    @get:PropertyName("partnerLogo") @set:PropertyName("partnerLogo") var logoURL: String = "",
    @get:PropertyName("partnerName") @set:PropertyName("partnerName") var name: String = "",
    @get:PropertyName("partnerType") @set:PropertyName("partnerType") var type: String = "",
    @get:PropertyName("partnerUrl") @set:PropertyName("partnerUrl") var websiteUrl: String = ""
)
