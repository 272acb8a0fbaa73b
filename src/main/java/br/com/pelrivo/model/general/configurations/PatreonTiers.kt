/*
 * Defines three supporter tiers keyed by their display text, maps each tier to a drawable, and
 * decides from a tier string whether ads may be shown.
 */
package br.com.pelrivo.model.general.configurations

import br.com.pelrivo.R

enum class PatreonTiers(val value: String) {
    PRODIGY("I - Prodigy Patreon"),
    APPRENTICE("II - Apprentice Patreon"),
    TASK_MAGE("III - Task Mage Patreon");

    fun getImage(): Int {
        return when (this) {
            PRODIGY -> R.drawable.patreon_prodigy
            APPRENTICE -> R.drawable.patreon_apprentice
            TASK_MAGE -> R.drawable.patreon_task_mage
        }
    }

    companion object {
        /**
         * Matching here ignores case, and text that matches no tier returns null.
         */
        fun from(findValue: String): PatreonTiers? =
            values().find { it.value.equals(findValue, ignoreCase = true) }
        /**
         * An empty tier returns true. Otherwise only an exact, case-sensitive match of "I -
         * Prodigy Patreon" returns true, so an Apprentice tier, unknown text or a lower-cased
         * Prodigy string returns false.
         */
        fun canShowAdMob(tier: String): Boolean {
            return if (tier.isEmpty())
                true
            else
                values().find { it.value == tier } == PRODIGY
        }
    }
}
