/*
 * Pairs a glossary name with its description from JSON and acts as an ICompetitiveRulesItems whose
 * type getter always returns the TYPE_GLOSSARY_ITEM constant.
 */
package br.com.pelrivo.model.rest

import br.com.pelrivo.model.general.ICompetitiveRulesItems
import com.google.firebase.database.IgnoreExtraProperties
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@IgnoreExtraProperties
data class GlossaryItem(
    @Expose
    @SerializedName("name")
    var name: String? = null,
    @Expose
    @SerializedName("description")
    var description: String? = null
) : ICompetitiveRulesItems {
    override val type: Int get() {
        return ICompetitiveRulesItems.TYPE_GLOSSARY_ITEM
    }
}
