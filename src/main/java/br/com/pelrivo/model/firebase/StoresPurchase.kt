/*
 * Maps one purchase-store entry from Firebase, holding its logo, store text, link and a status
 * flag that is false when the key is absent.
 */
package br.com.pelrivo.model.firebase

import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.PropertyName

@IgnoreExtraProperties
class StoresPurchase(
    @get:PropertyName("logo")
    @set:PropertyName("logo")
    var logo: String = "",

    @get:PropertyName("status")
    @set:PropertyName("status")
    var status: Boolean = false,

    @get:PropertyName("store")
    @set:PropertyName("store")
    var store: String = "",

    @get:PropertyName("url")
    @set:PropertyName("url")
    var url: String = ""
)
