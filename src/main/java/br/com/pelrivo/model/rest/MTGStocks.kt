/*
 * Wraps the average section of a JSON response, left null when that key is missing.
 */
package br.com.pelrivo.model.rest

import com.google.firebase.database.IgnoreExtraProperties
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@IgnoreExtraProperties
class MTGStocks {
    @SerializedName("average")
    @Expose
    var average: AverageMTGStock? = null
}
