/*
 * Maps a store's location node from Firebase. Every field, latitude and longitude included, is a
 * string that defaults to empty, so a missing key leaves an empty value rather than null.
 */
package br.com.pelrivo.model.firebase

import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.PropertyName

@IgnoreExtraProperties
class StoreGeolocation(
    @get:PropertyName("address")
    @set:PropertyName("address")
    var address: String = "",

    @get:PropertyName("city")
    @set:PropertyName("city")
    var city: String = "",

    @get:PropertyName("country")
    @set:PropertyName("country")
    var country: String = "",

    @get:PropertyName("latitude")
    @set:PropertyName("latitude")
    var latitude: String = "",

    @get:PropertyName("longitude")
    @set:PropertyName("longitude")
    var longitude: String = "",

    @get:PropertyName("region")
    @set:PropertyName("region")
    var region: String = ""
)
