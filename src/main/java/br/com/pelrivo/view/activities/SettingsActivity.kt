/*
 * Shows the settings menu and hides the entries whose backing preferences are all switched off.
 * onCreate sets the title and layout, then reads boolean flags from UserPreferencesUtils to decide
 * which headers and separators to collapse. The three public handlers each open one configuration
 * screen. onResume logs a screen view on every resume, including when the user returns from those
 * screens.
 */
package br.com.pelrivo.view.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import br.com.pelrivo.R
import br.com.pelrivo.model.general.configurations.NewsSourceConfiguration
import br.com.pelrivo.model.general.configurations.PushConfiguration
import br.com.pelrivo.model.general.configurations.UserConfiguration
import br.com.pelrivo.utils.UserPreferencesUtils
import br.com.pelrivo.view.activities.base.BaseMenuActivity

class SettingsActivity : BaseMenuActivity(){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.title = this.getString(R.string.menu_settings)
        this.setContentView(R.layout.activity_settings)

        // Must run after setContentView, because findViewById needs the inflated layout. It runs
        // only here, in onCreate, so visibility is computed once per activity instance.
        this.verifyOptionsVisibility()
    }

    override fun onResume() {
        super.onResume()

        this.logScreenView("Settings", "SettingsActivity")
    }

    /**
     * Only ever sets views to GONE and never back to VISIBLE, so anything not hidden keeps the
     * visibility the layout gives it.
     */
    private fun verifyOptionsVisibility() {
        val preferencesUtils = UserPreferencesUtils(this.applicationContext)
        val cardsRealmConfig = preferencesUtils.getBoolean(NewsSourceConfiguration.CARDS_REALM.value)
        val channelFireballConfig = preferencesUtils.getBoolean(NewsSourceConfiguration.CHANNEL_FIREBALL.value)
        val ligamagicConfig = preferencesUtils.getBoolean(NewsSourceConfiguration.LIGAMAGIC.value)
        val mtgGoldfishConfig = preferencesUtils.getBoolean(NewsSourceConfiguration.MTG_GOLDFISH.value)
        val scgConfig = preferencesUtils.getBoolean(NewsSourceConfiguration.SCG.value)
        val myPConfig = preferencesUtils.getBoolean(NewsSourceConfiguration.MYP.value)

        // The news header and its separator collapse only when all six sources read false. For
        // example, five false and MTG_GOLDFISH true keeps both visible.
        if (!cardsRealmConfig &&
            !channelFireballConfig &&
            !ligamagicConfig &&
            !mtgGoldfishConfig &&
            !scgConfig &&
            !myPConfig) {
            this.findViewById<TextView>(R.id.newsTextView).visibility = View.GONE
            this.findViewById<View>(R.id.separatorView).visibility = View.GONE
        }

        val bannedsConfig = preferencesUtils.getBoolean(PushConfiguration.BANNEDS.value)
        val eventsConfig = preferencesUtils.getBoolean(PushConfiguration.EVENTS.value)
        val feedsConfig = preferencesUtils.getBoolean(PushConfiguration.FEEDS.value)
        val spoilersConfig = preferencesUtils.getBoolean(PushConfiguration.SPOILERS.value)

        // Same rule for notifications: a single true among the four push flags keeps the header
        // and separatorView2 shown.
        if (!bannedsConfig &&
            !eventsConfig &&
            !feedsConfig &&
            !spoilersConfig) {
            this.findViewById<TextView>(R.id.notificationsTextView).visibility = View.GONE
            this.findViewById<View>(R.id.separatorView2).visibility = View.GONE
        }

        // This single flag hides only the search-language entry; there is no separator to collapse
        // here.
        if (!preferencesUtils.getBoolean(UserConfiguration.SHOW_SEARCH_LANGUAGE.value)) {
            this.findViewById<TextView>(R.id.searchLanguageTextView).visibility = View.GONE
        }
    }

/*************************************** BUTTON ACTIONS ***************************************************************/

    fun openNewsConfiguration(view: View) {
        // The View argument is unused. A public method taking a View is the signature Android
        // expects for a click handler named in a layout's onClick attribute.
        this.startActivity(Intent(this, NewsConfigurationActivity::class.java))
    }

    fun openPushConfiguration(view: View) {
        this.startActivity(Intent(this, PushConfigurationActivity::class.java))
    }

    fun openSearchLanguageSelection(view: View) {
        this.startActivity(Intent(this, SearchLanguageSelectionActivity::class.java))
    }
}
