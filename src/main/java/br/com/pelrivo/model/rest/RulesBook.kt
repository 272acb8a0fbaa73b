/*
 * Root of the rules document: introductory and credit text, plus topics (which nest rule groups
 * and then rules) and a glossary list. Unlike its children, it has no type constant.
 */
package br.com.pelrivo.model.rest

import com.google.firebase.database.IgnoreExtraProperties
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@IgnoreExtraProperties
data class RulesBook(
        @SerializedName("title")
        @Expose
        var title: String? = null,

        @SerializedName("introduction")
        @Expose
        var introduction: String? = null,

        @SerializedName("topics")
        @Expose
        var topics: MutableList<Topic>? = null,

        @SerializedName("glossary")
        @Expose
        var glossary: MutableList<GlossaryItem>? = null,

        @SerializedName("credits")
        @Expose
        var credits: String? = null
)
