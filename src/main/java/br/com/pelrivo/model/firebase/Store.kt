/*
 * Maps a store node from Firebase, including an optional nested geolocation. It derives two
 * display strings from these fields, and both are excluded from serialization.
 */
package br.com.pelrivo.model.firebase

import com.google.firebase.database.Exclude
import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.PropertyName

@IgnoreExtraProperties
class Store(
    @get:PropertyName("isValidMembership")
    @set:PropertyName("isValidMembership")
    var membership: Boolean = true,

    @get:PropertyName("phone")
    @set:PropertyName("phone")
    var phone: String = "",

    @get:PropertyName("storeLogo")
    @set:PropertyName("storeLogo")
    var logoURL: String = "",

    @get:PropertyName("storeName")
    @set:PropertyName("storeName")
    var name: String = "",

    @get:PropertyName("storeUrl")
    @set:PropertyName("storeUrl")
    var websiteURL: String = "",

    @get:PropertyName("storeGeoLocation")
    @set:PropertyName("storeGeoLocation")
    var location: StoreGeolocation? = null
) {
    @get:Exclude
    val formattedAddress: String
        get() {
            // Shows "-" when there is no location, otherwise country and city joined by " - ".
            return if (location == null) "-" else "${location?.country} - ${location?.city}"
        }

    @get:Exclude
    val fullDescription: String
        get() {
            // Without a location the text is the phone then the website. With one, the address
            // comes first. Each part is joined by a space, a line break and a space.
            return if (location == null) {
                phone + " \n " + websiteURL
            } else {
                location?.address + " \n " + phone + " \n " + websiteURL
            }
        }
}
