/*
 * One rule entry with an id and text, marking itself with the rule type constant so lists of mixed
 * rules items can tell it apart.
 */
package br.com.pelrivo.model.rest

import br.com.pelrivo.model.general.ICompetitiveRulesItems
import com.google.firebase.database.IgnoreExtraProperties
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@IgnoreExtraProperties
data class Rule(
        @SerializedName("id")
        @Expose
        var id: String? = null,

        @SerializedName("value")
        @Expose
        var value: String? = null
) : ICompetitiveRulesItems {
    override val type: Int
        get() = ICompetitiveRulesItems.TYPE_RULE
}
