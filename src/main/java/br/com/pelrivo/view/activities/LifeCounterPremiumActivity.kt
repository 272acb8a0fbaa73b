/*
 * Runs a life-counter screen with six player counter fragments, showing only as many as the stored
 * player count, and handles its menu actions and settings dialogs. Settings are read from and
 * written to UserPreferencesUtils as string-keyed values. setupFragments runs on every resume: it
 * gives each fragment a player id and sets the visibility of fragments and divider views.
 * Per-player dialog results are saved under keys ending in that id, and then the matching fragment
 * reconfigures itself. Global dialog results and a configuration reset save their values and then
 * restart the activity so the screen is rebuilt from them.
 */
package br.com.pelrivo.view.activities

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import br.com.pelrivo.R
import br.com.pelrivo.model.general.CounterSettings
import br.com.pelrivo.utils.DialogUtils
import br.com.pelrivo.utils.UserPreferencesUtils
import br.com.pelrivo.view.activities.base.BaseMenuActivity
import br.com.pelrivo.view.fragments.CounterPremiumFragment
import br.com.pelrivo.view.fragments.CounterSettingsUpdateFragment
import br.com.pelrivo.view.fragments.CountersSettingsUpdateFragment
import br.com.pelrivo.view.fragments.DiceRollFragment
import br.com.pelrivo.viewModel.BaseViewModel

class LifeCounterPremiumActivity : BaseMenuActivity(),
    CounterSettingsUpdateFragment.CounterSettingsUpdateFragmentListener,
    CountersSettingsUpdateFragment.CountersSettingsUpdateFragmentListener {

    /**
     * Filled by setupFragments and searched by player id when a per-player dialog returns; cleared
     * on each rebuild so resumes do not add duplicates.
     */
    private val fragments: MutableList<CounterPremiumFragment> = mutableListOf()

    private lateinit var viewModel: BaseViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_life_counter_premium)

        viewModel = BaseViewModel(this)
    }

    override fun onResume() {
        super.onResume()

        logScreenView("LifeCounterPremium", "LifeCounterPremiumActivity")

        // Runs on every resume, so the visible players match the stored count whenever the screen
        // returns. The casts inside need fragments tagged player1Fragment to player6Fragment to
        // exist, or they throw.
        setupFragments()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.life_counter_premium_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.item_configure -> {
                logCustomEvent("lifecounter_configure", mapOf("selected_item" to "configure"))
                openConfigurationFragment()

                true
            }
            R.id.item_default_configurations -> {
                logCustomEvent("lifecounter_options", mapOf("selected_item" to "default_configurations"))
                askToResetConfigurations()

                true
            }
            R.id.item_reset_values -> {
                logCustomEvent("lifecounter_options", mapOf("selected_item" to "reset"))
                askToResetValues()

                true
            }
            R.id.item_roll_dice -> {
                logCustomEvent("lifecounter_options", mapOf("selected_item" to "roll_dice"))
                DiceRollFragment().show(supportFragmentManager, "roll_dice")

                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun openConfigurationFragment() {
        val dialogConfigurations = CountersSettingsUpdateFragment()
        // toIntOrNull gives null for a missing or non-numeric value, so the dialog then opens with
        // 40 life and 6 players.
        dialogConfigurations.currentInitialLifeCounter = UserPreferencesUtils(applicationContext).getString("initialLifeCounter").toIntOrNull() ?: 40
        dialogConfigurations.currentQuantityPlayers = UserPreferencesUtils(applicationContext).getString("quantityPlayers").toIntOrNull() ?: 6

        dialogConfigurations.show(supportFragmentManager, "counters_settings")
    }

    /**
     * Takes a View only to fit a click-handler signature; the view itself is not used.
     */
    fun resetValues(view: View) {
        logCustomEvent("center_reset")
        askToResetValues()
    }

    private fun askToResetValues() {

        fun resetYes() {
            logCustomEvent("reset_game_positive")
            // Falls back to 40, the settings' default, when no initial life is stored.
            val initialLifeCounter = UserPreferencesUtils(applicationContext).getString("initialLifeCounter").toIntOrNull() ?: 40

            // Covers all six tags, hidden players included, so each fragment restarts at the
            // stored initial life.
            for (i in 1..6) {
                val fragmentPlayer = supportFragmentManager.findFragmentByTag("player${i}Fragment") as CounterPremiumFragment
                fragmentPlayer.resetValues(initialLifeCounter)
            }
        }

        fun resetNo() {
            logCustomEvent("reset_game_negative")
        }

        DialogUtils.showYesNoDialog(
            this,
            getString(R.string.msg_reset_counters),
            getString(R.string.title_alert),
            { resetYes() },
            { resetNo() }
        )
    }

    private fun askToResetConfigurations() {

        fun resetYes() {
            val userPreferences = UserPreferencesUtils(applicationContext)

            // Keys use the fragment's player id set in setupFragments, not i; for i = 2 this
            // writes namePlayer102. Colours are read from definedColors at indexes 1 to 6.
            for (i in 1..6) {
                val fragmentPlayer = supportFragmentManager.findFragmentByTag("player${i}Fragment") as CounterPremiumFragment
                userPreferences.savePreference("namePlayer${fragmentPlayer.player}", "")
                userPreferences.savePreference("orientationPlayer${fragmentPlayer.player}", "0")
                userPreferences.savePreference(("backgroundColorPlayer${fragmentPlayer.player}"), CounterSettingsUpdateFragment.definedColors[i])
            }

            // Saved as strings because every reader parses them with getString and toIntOrNull.
            userPreferences.savePreference("initialLifeCounter", "40")
            userPreferences.savePreference("quantityPlayers", "6")

            // Restarting the activity rebuilds the screen, so the fragments pick up the reset
            // preferences.
            finish()
            startActivity(Intent(this, LifeCounterPremiumActivity::class.java))
        }

        fun resetNo() {
            logCustomEvent("reset_configurations_negative")
        }

        DialogUtils.showYesNoDialog(
            this,
            getString(R.string.msg_reset_configurations),
            getString(R.string.title_alert),
            { resetYes() },
            { resetNo() }
        )
    }

    private fun setupFragments() {
        fragments.clear()

        // Falls back to 6 when nothing valid is stored, which shows every player.
        val playerCount = UserPreferencesUtils(applicationContext).getString("quantityPlayers").toIntOrNull() ?: 6

        for (i in 1..6) {
            val fragmentPlayer = supportFragmentManager.findFragmentByTag("player${i}Fragment") as CounterPremiumFragment
            // Gives ids 101 to 106. These ids are the suffix of every per-player preference key
            // and are matched against CounterSettings.player.
            fragmentPlayer.player = 100 + i
            fragments.add(fragmentPlayer)

            // With playerCount 4, fragments 1 to 4 are shown and 5 and 6 are removed from layout.
            // If a fragment has no view yet, the safe call leaves it unchanged.
            if (i <= playerCount) {
                fragmentPlayer.view?.visibility = View.VISIBLE
            } else {
                fragmentPlayer.view?.visibility = View.GONE
            }
        }

        // The third row is only needed for 5 or more players. With 4 players, the row and the
        // second horizontal line are gone, the first two vertical lines show, and the third is
        // gone. With 2 players, every vertical line is gone.
        findViewById<LinearLayout>(R.id.line3LinearLayout).visibility = if (playerCount < 5) View.GONE else View.VISIBLE

        findViewById<View>(R.id.horizontalLineOneView).visibility = View.VISIBLE
        findViewById<View>(R.id.horizontalLineTwoView).visibility = if (playerCount < 5) View.GONE else View.VISIBLE

        findViewById<View>(R.id.verticalLineOneView).visibility = if (playerCount < 3) View.GONE else View.VISIBLE
        findViewById<View>(R.id.verticalLineTwoView).visibility = if (playerCount < 4) View.GONE else View.VISIBLE
        findViewById<View>(R.id.verticalLineThreeView).visibility = if (playerCount >= 6) View.VISIBLE else View.GONE
    }

    /**
     * Saves each setting under a key ending in settings.player. When an optional counter or mana
     * pool is turned off, its stored count is also set to "0", so turning it back on starts from
     * zero rather than from the old value.
     */
    override fun onDialogCounterSettingsUpdatePositiveClick(settings: CounterSettings) {
        UserPreferencesUtils(applicationContext).apply {
            savePreference("namePlayer${settings.player}", settings.name)
            savePreference("orientationPlayer${settings.player}", settings.newOrientation.value.toString())
            savePreference("backgroundColorPlayer${settings.player}", settings.currentBackgroundColor)

            savePreference("showInfectCountersPlayer${settings.player}", settings.showInfectCounter)
            if (!settings.showInfectCounter) {
                savePreference("infectCountersPlayer${settings.player}", "0")
            }
            savePreference("showEnergyCountersPlayer${settings.player}", settings.showEnergyCounter)
            if (!settings.showEnergyCounter) {
                savePreference("energyCountersPlayer${settings.player}", "0")
            }
            savePreference("showExperienceCountersPlayer${settings.player}", settings.showExperienceCounter)
            if (!settings.showExperienceCounter) {
                savePreference("experienceCountersPlayer${settings.player}", "0")
            }

            savePreference("showBlackManaPoolPlayer${settings.player}", settings.showBlackManaPool)
            if (!settings.showBlackManaPool) {
                savePreference("blackManaPoolPlayer${settings.player}", "0")
            }
            savePreference("showGreenManaPoolPlayer${settings.player}", settings.showGreenManaPool)
            if (!settings.showGreenManaPool) {
                savePreference("greenManaPoolPlayer${settings.player}", "0")
            }
            savePreference("showRedManaPoolPlayer${settings.player}", settings.showRedManaPool)
            if (!settings.showRedManaPool) {
                savePreference("redManaPoolPlayer${settings.player}", "0")
            }
            savePreference("showBlueManaPoolPlayer${settings.player}", settings.showBlueManaPool)
            if (!settings.showBlueManaPool) {
                savePreference("blueManaPoolPlayer${settings.player}", "0")
            }
            savePreference("showWhiteManaPoolPlayer${settings.player}", settings.showWhiteManaPool)
            if (!settings.showWhiteManaPool) {
                savePreference("whiteManaPoolPlayer${settings.player}", "0")
            }
            savePreference("showColorlessManaPoolPlayer${settings.player}", settings.showColorlessManaPool)
            if (!settings.showColorlessManaPool) {
                savePreference("colorlessManaPoolPlayer${settings.player}", "0")
            }
        }

        // Matches on the player id from setupFragments. If no fragment has that id, the values are
        // saved but nothing is redrawn until the next rebuild.
        fragments.find { it.player == settings.player }?.configureFragment()
    }

    /**
     * Cancelling leaves the preferences and the fragments unchanged.
     */
    override fun onDialogCounterSettingsUpdateNegativeClick() {}

    /**
     * Both values are saved as strings and read back with toIntOrNull, falling back to 40 and 6.
     */
    override fun onDialogCountersSettingsUpdatePositiveClick(
        initialLifeCounter: Int,
        quantityPlayers: Int
    ) {
        UserPreferencesUtils(applicationContext).apply {
            savePreference("initialLifeCounter", initialLifeCounter.toString())
            savePreference("quantityPlayers", quantityPlayers.toString())
        }

        // The player count decides the layout in setupFragments, so the activity is restarted to
        // apply the new count and initial life.
        finish()
        startActivity(Intent(this, LifeCounterPremiumActivity::class.java))
    }

    /**
     * Cancelling the global settings dialog changes nothing.
     */
    override fun onDialogCountersSettingsUpdateNegativeClick() {}

}
