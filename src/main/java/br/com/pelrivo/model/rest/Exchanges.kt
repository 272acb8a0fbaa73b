/*
 * Maps the JSON key USD to an Exchange, defaulting to a new instance so usd starts non-null.
 */
package br.com.pelrivo.model.rest

import com.google.firebase.database.IgnoreExtraProperties
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@IgnoreExtraProperties
class Exchanges {

    @Expose
    @SerializedName("USD")
    var usd: Exchange = Exchange()
}
