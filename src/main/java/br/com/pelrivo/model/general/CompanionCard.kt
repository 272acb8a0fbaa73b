/*
 * Lists fixed card names in upper case and finds the constant whose value matches a given name.
 */
package br.com.pelrivo.model.general

import java.util.Locale

enum class CompanionCard(val value: String) {
    YORION("YORION, SKY NOMAD"),
    LURRUS("LURRUS OF THE DREAM-DEN"),
    ZIRDA("ZIRDA, THE DAWNWAKER"),
    KAHEERA("KAHEERA, THE ORPHANGUARD"),
    JEGANTHA("JEGANTHA, THE WELLSPRING"),
    KERUGA("KERUGA, THE MACROSAGE"),
    OBOSH("OBOSH, THE PREYPIERCER"),
    GYRUDA("GYRUDA, DOOM OF DEPTHS"),
    UMORI("UMORI, THE COLLECTOR"),
    LUTRI("LUTRI, THE SPELLCHASER");

    companion object {

        /**
         * The input is uppercased with Locale.ROOT, so the match ignores case and does not depend
         * on the device locale. Input that is not an exact match, such as text with extra spaces,
         * returns null.
         */
        fun from(findValue: String): CompanionCard? = CompanionCard.values().firstOrNull { it.value == findValue.uppercase(Locale.ROOT) }

    }
}
