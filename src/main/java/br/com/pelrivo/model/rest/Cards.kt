/*
 * Holds a Gson-mapped result with a has_more flag and a data list of Card.
 */
package br.com.pelrivo.model.rest

import com.google.firebase.database.IgnoreExtraProperties
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@IgnoreExtraProperties
class Cards {
    @Expose
    @SerializedName("has_more")
    var hasMore: Boolean? = null

    @Expose
    @SerializedName("data")
    var list: List<Card>? = null

    /**
     * Returns false when list is null or empty, so callers can test for results without null
     * checks.
     */
    fun hasItems(): Boolean {
        return if (list == null) false else list!!.isNotEmpty()
    }
}
