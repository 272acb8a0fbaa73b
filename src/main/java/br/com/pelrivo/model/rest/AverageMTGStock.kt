/*
 * Holds foil and normal MTGStockCard lists read by Gson from same-named JSON keys; a missing key
 * leaves its list null.
 */
package br.com.pelrivo.model.rest

import com.google.firebase.database.IgnoreExtraProperties
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@IgnoreExtraProperties
class AverageMTGStock {
    @Expose
    @SerializedName("foil")
    var foil: List<MTGStockCard>? = null
    @Expose
    @SerializedName("normal")
    var normal: List<MTGStockCard>? = null

}
