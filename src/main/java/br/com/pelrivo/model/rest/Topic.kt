/*
 * Top level of the rules tree under the book: a titled topic holding rule groups, read from the
 * camel-case ruleGroups key, and reporting the topic type constant.
 */
package br.com.pelrivo.model.rest

import br.com.pelrivo.model.general.ICompetitiveRulesItems
import com.google.firebase.database.IgnoreExtraProperties
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@IgnoreExtraProperties
data class Topic(
        @SerializedName("id")
        @Expose
        var id: String? = null,

        @SerializedName("title")
        @Expose
        var title: String? = null,

        @SerializedName("ruleGroups")
        @Expose
        var ruleGroups: MutableList<RuleGroup>? = null

) : ICompetitiveRulesItems {
    override val type: Int
        get() = ICompetitiveRulesItems.TYPE_TOPIC
}
