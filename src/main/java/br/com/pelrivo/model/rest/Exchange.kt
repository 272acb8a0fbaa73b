/*
 * Holds one quote whose low field Gson reads from the JSON key low.
 */
package br.com.pelrivo.model.rest

import com.google.firebase.database.IgnoreExtraProperties
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@IgnoreExtraProperties
class Exchange {

    @Expose
    @SerializedName("low")
    var low: String = ""
}
