/*
 * Groups rules under a title inside a topic; Gson fills the nested rules list from the rules key,
 * and the group reports the rule-group type constant.
 */
package br.com.pelrivo.model.rest

import br.com.pelrivo.model.general.ICompetitiveRulesItems
import com.google.firebase.database.IgnoreExtraProperties
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@IgnoreExtraProperties
data class RuleGroup(
        @SerializedName("id")
        @Expose
        var id: String? = null,

        @SerializedName("title")
        @Expose
        var title: String? = null,

        @SerializedName("rules")
        @Expose
        var rules: MutableList<Rule>? = null
) : ICompetitiveRulesItems {
    override val type: Int
        get() = ICompetitiveRulesItems.TYPE_RULE_GROUP
}
