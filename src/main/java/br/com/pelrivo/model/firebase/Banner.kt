package br.com.pelrivo.model.firebase

import com.google.firebase.database.Exclude
import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.PropertyName

/**
 * A store banner of the home carousel, under Banners/<language>. firebaseID is the node key, set
 * after reading; it is not stored.
 */
@IgnoreExtraProperties
data class Banner(
    @get:Exclude @set:Exclude var firebaseID: String = "",
    @get:PropertyName("id") @set:PropertyName("id") var id: String = "",
    @get:PropertyName("status") @set:PropertyName("status") var status: String = "",
    @get:PropertyName("url") @set:PropertyName("url") var url: String = "",
    @get:PropertyName("imageUrl") @set:PropertyName("imageUrl") var imageUrl: String = "",
    @get:PropertyName("count") @set:PropertyName("count") var count: Int = 0
)
