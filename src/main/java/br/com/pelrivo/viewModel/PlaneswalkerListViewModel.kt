/*
 * Builds a fixed catalogue of planeswalker wallpaper entries and marks which ones the user may
 * pick, based on a Patreon tier read from stored preferences. list() rebuilds the shared
 * backgrounds list and then signals backgroundsAdded, so observers should read backgrounds or call
 * getBackground only after that signal. getPatreonTier decides the premium flag, and list() reads
 * it again on every call.
 */
package br.com.pelrivo.viewModel

import android.content.Context

import androidx.lifecycle.MutableLiveData

import br.com.pelrivo.model.general.PlaneswalkerBackground
import br.com.pelrivo.model.general.configurations.PatreonTiers
import br.com.pelrivo.model.general.configurations.UserConfiguration
import br.com.pelrivo.utils.UserPreferencesUtils

class PlaneswalkerListViewModel(context: Context) : BaseViewModel(context) {

    /**
     * Mutable list that list() fills in place. The order of the add calls is both the display
     * order and the index that getBackground uses.
     */
    val backgrounds = mutableListOf<PlaneswalkerBackground>()
    /**
     * Set to true once the list is fully rebuilt. postValue hands the value to the main thread, so
     * observers may see it after list() returns.
     */
    val backgroundsAdded = MutableLiveData<Boolean>()

    fun list() {
        // Clearing first keeps repeated list() calls from duplicating entries.
        backgrounds.clear()

        val patreonTier = getPatreonTier()
        // Premium entries unlock only for a tier ranked strictly above APPRENTICE in PatreonTiers'
        // ordering. APPRENTICE itself, any lower tier, or no stored tier (null) all give false.
        val enablePremium = if (patreonTier != null) (patreonTier > PatreonTiers.APPRENTICE) else false

        // These seven entries are enabled for every user, whatever the tier.
        backgrounds.add(PlaneswalkerBackground("pw_black_wallpaper", true))
        backgrounds.add(PlaneswalkerBackground("pw_jace", true))
        backgrounds.add(PlaneswalkerBackground("pw_ajani", true))
        backgrounds.add(PlaneswalkerBackground("pw_liliana", true))
        backgrounds.add(PlaneswalkerBackground("pw_chandra", true))
        backgrounds.add(PlaneswalkerBackground("pw_garruk", true))
        backgrounds.add(PlaneswalkerBackground("pw_nicol", true))

        // The remaining 33 entries share the single enablePremium flag, so they unlock or lock
        // together. The finished list holds 40 entries.
        backgrounds.add(PlaneswalkerBackground("pw_angrath", enablePremium))
        backgrounds.add(PlaneswalkerBackground("pw_arlin_kord", enablePremium))
        backgrounds.add(PlaneswalkerBackground("pw_ashiok", enablePremium))
        backgrounds.add(PlaneswalkerBackground("pw_dack_faiden", enablePremium))
        backgrounds.add(PlaneswalkerBackground("pw_daretti", enablePremium))
        backgrounds.add(PlaneswalkerBackground("pw_domri_rade", enablePremium))
        backgrounds.add(PlaneswalkerBackground("pw_dovim_bam", enablePremium))
        backgrounds.add(PlaneswalkerBackground("pw_elspeth_tirel", enablePremium))
        backgrounds.add(PlaneswalkerBackground("pw_gideon_jura", enablePremium))
        backgrounds.add(PlaneswalkerBackground("pw_huati", enablePremium))
        backgrounds.add(PlaneswalkerBackground("pw_jaya", enablePremium))
        backgrounds.add(PlaneswalkerBackground("pw_karn_scion", enablePremium))
        backgrounds.add(PlaneswalkerBackground("pw_kaya", enablePremium))
        backgrounds.add(PlaneswalkerBackground("pw_kiora", enablePremium))
        backgrounds.add(PlaneswalkerBackground("pw_koth", enablePremium))
        backgrounds.add(PlaneswalkerBackground("pw_mu_yanling", enablePremium))
        backgrounds.add(PlaneswalkerBackground("pw_nahiri", enablePremium))
        backgrounds.add(PlaneswalkerBackground("pw_narset", enablePremium))
        backgrounds.add(PlaneswalkerBackground("pw_nissa", enablePremium))
        backgrounds.add(PlaneswalkerBackground("pw_ob_nixis", enablePremium))
        backgrounds.add(PlaneswalkerBackground("pw_ral_zarek", enablePremium))
        backgrounds.add(PlaneswalkerBackground("pw_sahelli", enablePremium))
        backgrounds.add(PlaneswalkerBackground("pw_samut", enablePremium))
        backgrounds.add(PlaneswalkerBackground("pw_sarkhan", enablePremium))
        backgrounds.add(PlaneswalkerBackground("pw_sorin", enablePremium))
        backgrounds.add(PlaneswalkerBackground("pw_tamiyo", enablePremium))
        backgrounds.add(PlaneswalkerBackground("pw_teferi", enablePremium))
        backgrounds.add(PlaneswalkerBackground("pw_tezzeret", enablePremium))
        backgrounds.add(PlaneswalkerBackground("pw_tibalt", enablePremium))
        backgrounds.add(PlaneswalkerBackground("pw_ugin", enablePremium))
        backgrounds.add(PlaneswalkerBackground("pw_venser", enablePremium))
        backgrounds.add(PlaneswalkerBackground("pw_vraska", enablePremium))
        backgrounds.add(PlaneswalkerBackground("pw_xenagos", enablePremium))

        backgroundsAdded.postValue(true)
    }

    /**
     * An index outside 0 until backgrounds.size throws IndexOutOfBoundsException. This includes
     * any call made before list() has filled the list.
     */
    fun getBackground(position: Int): PlaneswalkerBackground {
        return backgrounds[position]
    }

    /**
     * Reads the tier string stored under the PATREON_TIER key. An empty string maps to null; any
     * other value goes through PatreonTiers.from.
     */
    fun getPatreonTier(): PatreonTiers? {
        val preferences = UserPreferencesUtils(context)
        val userConfiguration = preferences.getString(UserConfiguration.PATREON_TIER.value)
        return if (userConfiguration.isEmpty()) { null } else {
            PatreonTiers.from(userConfiguration)
        }
    }
}
