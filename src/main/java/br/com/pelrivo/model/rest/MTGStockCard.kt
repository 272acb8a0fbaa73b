/*
 * Holds one card's price change as mapped from JSON by Gson or from Firebase data, with the print
 * details nested in a separate object.
 */
package br.com.pelrivo.model.rest

import com.google.firebase.database.Exclude
import com.google.firebase.database.IgnoreExtraProperties
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@IgnoreExtraProperties
class MTGStockCard {

    @SerializedName("interest_type")
    @Expose
    var interestType: String? = null

    @SerializedName("percentage")
    @Expose
    var percentage: Double? = null

    @SerializedName("present_price")
    @Expose
    var presentPrice: Double? = null

    @SerializedName("past_price")
    @Expose
    var pastPrice: Double? = null

    @SerializedName("foil")
    @Expose
    var foil: Boolean? = null

    @SerializedName("print")
    @Expose
    var print: MTGStockPrint? = null

    /**
     * Read from print each time, giving an empty string if print or its name is null; Exclude
     * stops Firebase from storing it.
     */
    @get:Exclude
    val cardName: String
        get() = print?.name.orEmpty()

}
