/*
 * A rules-list item that defaults its title to "Glossary".
 */
package br.com.pelrivo.model.general

class Glossary(
        var title: String = "Glossary"
) : ICompetitiveRulesItems {

    override val type: Int
        get() = ICompetitiveRulesItems.TYPE_GLOSSARY

}
