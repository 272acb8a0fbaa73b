/*
 * Runs a two-player life counter made of two CounterFragment instances from the layout. On
 * creation, and again whenever another activity returns a result, configureBackgrounds reads each
 * player's saved background name from UserPreferencesUtils, with a default for each, and marks the
 * second fragment as player 2. The menu's reset item and the layout's resetValues handler both
 * open a confirmation dialog that sets both counters to 20. Other menu items open a dice-roll
 * dialog or replace this activity with LifeCounterPremiumActivity in a new task.
 */
package br.com.pelrivo.view.activities

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import br.com.pelrivo.R
import br.com.pelrivo.utils.DialogUtils
import br.com.pelrivo.utils.UserPreferencesUtils
import br.com.pelrivo.view.activities.base.BaseMenuActivity
import br.com.pelrivo.view.fragments.CounterFragment
import br.com.pelrivo.view.fragments.DiceRollFragment
import br.com.pelrivo.viewModel.BaseViewModel

class LifeCounterActivity : BaseMenuActivity() {

    private var viewModel: BaseViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_life_counter)
        configureBackgrounds()
        viewModel = BaseViewModel(this)
    }

    override fun onResume() {
        super.onResume()
        logScreenView("LifeCounter", "LifeCounterActivity")
    }

    /**
     * Backgrounds are reapplied after every returned activity, whatever the request or result
     * code, so a newly saved background shows at once.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        configureBackgrounds()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.life_counter_menu, menu)

        return true
    }

    /**
     * Each handled item logs lifecounter_options with its own selected_item value and returns
     * true; unknown ids go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.item_reset_values -> {
            logCustomEvent("lifecounter_options", mapOf("selected_item" to "reset"))
            askToResetValues()
            true
        }
        R.id.item_premium -> {
            logCustomEvent("lifecounter_options", mapOf("selected_item" to "counter_type"))
            changeToPremium()
            true
        }
        R.id.item_roll_dice -> {
            logCustomEvent("lifecounter_options", mapOf("selected_item" to "roll_dice"))
            DiceRollFragment().show(supportFragmentManager, "roll_dice")
            true
        }
        else -> {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Runs after setContentView, because both fragments are looked up by id in the inflated
     * layout; the cast throws if either is missing or is not a CounterFragment.
     */
    private fun configureBackgrounds() {
        val savedValues = UserPreferencesUtils(applicationContext)

        //Background - Player 1
        var backgroundName = savedValues.getString("backgroundPlayer1")
        // An empty stored name falls back to pw_jace for player 1, just as pw_nicol is used for
        // player 2 below.
        if (backgroundName == "")
            backgroundName =
                "pw_jace"
        var fragmentPlayer = supportFragmentManager.findFragmentById(R.id.player1Fragment) as CounterFragment
        fragmentPlayer.updateBackgroundImage(backgroundName)

        //Background - Player 2
        backgroundName = savedValues.getString("backgroundPlayer2")
        if (backgroundName == "")
            backgroundName =
                "pw_nicol"
        fragmentPlayer = supportFragmentManager.findFragmentById(R.id.player2Fragment) as CounterFragment
        fragmentPlayer.updateBackgroundImage(backgroundName)

        //Set the Player in the Fragment
        fragmentPlayer = supportFragmentManager.findFragmentById(R.id.player2Fragment) as CounterFragment
        fragmentPlayer.player = 2
    }

    /**
     * The View parameter matches an XML onClick handler signature and is not read.
     */
    fun resetValues(view: View) {
        logCustomEvent("center_reset")

        askToResetValues()
    }

    /**
     * Yes logs reset_game_positive and resets player 2, then player 1, to 20; No only logs
     * reset_game_negative.
     */
    private fun askToResetValues() {
        DialogUtils.showYesNoDialog(
            this,
            getString(R.string.msg_reset_counters),
            getString(R.string.title_alert),
            {
                logCustomEvent("reset_game_positive")

                var fragmentPlayer = supportFragmentManager.findFragmentById(R.id.player2Fragment) as CounterFragment
                fragmentPlayer.resetValues(20)

                fragmentPlayer = supportFragmentManager.findFragmentById(R.id.player1Fragment) as CounterFragment
                fragmentPlayer.resetValues(20)
            }, {
                logCustomEvent("reset_game_negative")
            }
        )
    }

    private fun changeToPremium() {
        val myIntent = Intent(this@LifeCounterActivity, LifeCounterPremiumActivity::class.java)
        // CLEAR_TASK together with NEW_TASK clears the current task before the premium activity
        // starts, and finish() ends this activity too.
        myIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(myIntent)
        finish()
    }
}
