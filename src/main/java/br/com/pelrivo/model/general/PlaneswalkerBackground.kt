/*
 * Stores a background key together with a flag for whether it can be chosen, and turns the key
 * into a display name. Callers pass keys of the form "pw_<name>". The display name is worked out
 * each time it is requested, and nothing else is stored.
 */
package br.com.pelrivo.model.general

class PlaneswalkerBackground (val key: String, val canChoose: Boolean) {

    /**
     * The key is lowercased before matching, so "PW_KAYA" and "pw_kaya" both give "Kaya". The
     * branches are matched against the exact strings shown, so a key with a different spelling
     * falls through to the else branch. Any key that is not listed returns an empty string rather
     * than null, so callers must check for an empty name.
     */
    fun getName(): String = when (key.toLowerCase()) {
        "pw_chandra" -> "Chandra Nalar"
        "pw_nahiri" -> "Nahiri"
        "pw_narset" -> "Narset"
        "pw_tamiyo" -> "Tamiyo"
        "pw_teferi" -> "Teferi"
        "pw_tibalt" -> "Tibalt"
        "pw_venser" -> "Venser"
        "pw_ral_zarek" -> "Ral Zarek"
        "pw_vraska" -> "Vraska"
        "pw_ob_nixis" -> "Ob Nixilis"
        "pw_daretti" -> "Daretti"
        "pw_ajani" -> "Ajani Goldmane"
        "pw_huati" -> "Huatli"
        "pw_kiora" -> "Kiora"
        "pw_nicol" -> "Nicol Bolas"
        "pw_nissa" -> "Nissa Revane"
        "pw_samut" -> "Samut"
        "pw_sorin" -> "Sorin Markov"
        "pw_sahelli" -> "Saheeli Rai"
        "pw_sarkhan" -> "Sarkhan Vol"
        "pw_xenagos" -> "Xenagos"
        "pw_jace" -> "Jace Beleren"
        "pw_jaya" -> "Jaya Ballard"
        "pw_kaya" -> "Kaya"
        "pw_koth" -> "Koth"
        "pw_ugin" -> "Ugin"
        "pw_arlin_kord" -> "Arlinn Kord"
        "pw_elspeth_tirel" -> "Elspeth Tirel"
        "pw_karn_scion" -> "Karn"
        "pw_angrath" -> "Angrath"
        "pw_mu_yanling" -> "Mu Yanling"
        "pw_gideon_jura" -> "Gideon Jura"
        "pw_dovim_bam" -> "Dovin Baan"
        "pw_dack_faiden" -> "Dack Fayden"
        "pw_liliana" -> "Liliana Vess"
        "pw_domri_rade" -> "Domri Rade"
        "pw_ashiok" -> "Ashiok"
        "pw_black_wallpaper" -> "Dark"
        "pw_garruk" -> "Garruk WildSpeaker"
        "pw_tezzeret" -> "Tezzeret"
        else -> ""
    }

}
