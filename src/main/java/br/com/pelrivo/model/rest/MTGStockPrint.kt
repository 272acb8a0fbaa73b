/*
 * Describes one printing of a card, nested under a stock card; every field is nullable and
 * defaults to null, so keys absent from the source stay null.
 */
package br.com.pelrivo.model.rest

import com.google.firebase.database.IgnoreExtraProperties
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@IgnoreExtraProperties
class MTGStockPrint {

    @SerializedName("id")
    @Expose
    var id: Int? = null

    @SerializedName("name")
    @Expose
    var name: String? = null

    @SerializedName("set_name")
    @Expose
    var setName: String? = null

    /**
     * The set_id key fills setID; the SerializedName values, not the Kotlin names, must match the
     * JSON keys.
     */
    @SerializedName("set_id")
    @Expose
    var setID: Int? = null

    @SerializedName("image")
    @Expose
    var image: String? = null

    @SerializedName("rarity")
    @Expose
    var rarity: String? = null

    @SerializedName("set_type")
    @Expose
    var setType: String? = null

    @SerializedName("include_default")
    @Expose
    var includeDefault: Boolean? = null

    @SerializedName("reserved")
    @Expose
    var reserved: Boolean? = null

    @SerializedName("icon_class")
    @Expose
    var iconClass: String? = null
}
