package br.com.pelrivo.model.firebase

import com.google.firebase.database.Exclude
import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.PropertyName

/**
 * One MTG Arena promo code of the "ArenaCodes" node. firebaseID is the node key, set after
 * reading; it is not stored.
 */
@IgnoreExtraProperties
data class ArenaCode(
    @get:Exclude @set:Exclude var firebaseID: String = "",
    @get:PropertyName("code") @set:PropertyName("code") var code: String = "",
    @get:PropertyName("description") @set:PropertyName("description") var description: String = "",
    @get:PropertyName("status") @set:PropertyName("status") var status: String = ""
)
