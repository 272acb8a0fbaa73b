/*
 * Contract for rules-list items, each reporting one of the type constants below.
 */
package br.com.pelrivo.model.general

interface ICompetitiveRulesItems {

    val type: Int

    companion object {
        const val TYPE_TOPIC = 101
        const val TYPE_GLOSSARY = 102
        const val TYPE_RULE_GROUP = 103
        const val TYPE_GLOSSARY_ITEM = 104
        const val TYPE_RULE = 105
    }

}
