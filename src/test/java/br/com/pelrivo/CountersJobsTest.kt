/*
 * Robolectric tests of the life counters, dice, backgrounds and round calculator, run through the
 * real activities and fragments. Most tests seed the sample database first. They reach a screen
 * either through the drawer of a signed-in Home (home, then drawer) or by building the activity
 * directly. They then click views and read back both the shown text and the values stored through
 * UserPreferencesUtils. Player views are found by fragment tag, SweetAlert confirmations go
 * through confirm(), and results that arrive later are polled with waitFor. Preferences saved
 * before an activity is built are what that activity starts from.
 */
package br.com.pelrivo

import android.app.Activity
import android.content.Intent
import android.content.ComponentName
import android.content.IntentFilter
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import br.com.pelrivo.utils.UserPreferencesUtils
import br.com.pelrivo.view.activities.*
import br.com.pelrivo.viewModel.LoginViewModel
import cn.pedant.SweetAlert.SweetAlertDialog
import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CountersJobsTest : AppTest() {
    /**
     * A new UserPreferencesUtils over the app context on every access, so each read sees what the
     * activities have written since.
     */
    private val prefs get() = UserPreferencesUtils(app)
    /**
     * Reads a stored string; the tests below expect an empty string for a key that was never
     * written.
     */
    private fun pref(key: String) = prefs.getString(key)
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Root view of the fragment added under this tag; the !! fails the test at once if the
     * activity never added that player.
     */
    private fun AppCompatActivity.player(tag: String) = supportFragmentManager.findFragmentByTag(tag)!!.requireView()

    /**
     * Hands the sample JSON, read from the stubs folder relative to the working directory, to
     * database().
     */
    private fun sample() = database(File("stubs/data/database.json").readText())

    /** Launcher → Home of the sample database's signed-in user, with the flags the splash copies. */
    private fun home(): Activity {
        sample()
        // The Firebase Auth account is created and idle() lets its task run before the user ID is
        // saved and the splash starts.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("player@mail.example", "secret1")
        idle()
        prefs.savePreference(key = "userID", value = "-Nsample0000000000001")
        Robolectric.buildActivity(SplashScreen::class.java).setup()
        // The splash gets 2500 ms of idle time before next() takes the activity it started, which
        // the doc above expects to be Home.
        idle(2500)
        return next()
    }

    /**
     * Opens a drawer entry and returns the activity it started. The entry must be visible, so a
     * hidden item fails here rather than at a later cast.
     */
    private fun drawer(from: Activity, item: Int): Activity {
        val menu = from.findViewById<NavigationView>(R.id.menu_navigation_view).menu
        assertTrue(menu.findItem(item).isVisible)
        menu.performIdentifierAction(item, 0)
        return next()
    }

    /**
     * Presses the confirm button of the latest dialog, which must be a SweetAlertDialog or the
     * cast fails, then idles so the confirmed action runs.
     */
    private fun confirm() = (ShadowDialog.getLatestDialog() as SweetAlertDialog)
        .findViewById<View>(cn.pedant.SweetAlert.R.id.confirm_button).performClick().also { idle() }

    /**
     * Polls for up to 5000 ms of wall time, sleeping 20 ms and idling 100 ms per try, and fails
     * with the given message once the deadline has passed.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            assertTrue(what, System.currentTimeMillis() < end)
            Thread.sleep(20); idle(100)
        }
    }

    /**
     * Seeds the sample data and builds the multi-player counter directly; preferences saved before
     * this call are what its players start from.
     */
    private fun premium(): LifeCounterPremiumActivity =
        sample().let { Robolectric.buildActivity(LifeCounterPremiumActivity::class.java).setup().get().also { idle() } }

    @Test
    fun twoPlayerCounterKeepsEachPlayersLifeAndBackground() {
        val home = home()
        // Saved before the counter opens, so player 2 starts at 7 while player 1, with no stored
        // life, shows 20.
        prefs.savePreference(key = "lifeCountersPlayer2", value = "7")
        val counter = drawer(home, R.id.item_life_counter) as LifeCounterActivity
        val p1 = counter.player("player1Fragment")
        val p2 = counter.player("player2Fragment")
        assertEquals("20", p1.text(R.id.lifeCounterTextView))
        assertEquals("7", p2.text(R.id.lifeCounterTextView))

        // Each tap is written straight to preferences: 20 + 5 = 25 for player 1 and 7 - 10 = -3
        // for player 2, so life may go negative on this screen. Player 2 also gets one infect
        // counter.
        p1.click(R.id.moreFiveTextView)
        p2.click(R.id.minusTenTextView)
        p2.click(R.id.moreOneInfectTextView)
        assertEquals("25", pref("lifeCountersPlayer1"))
        assertEquals("-3", pref("lifeCountersPlayer2"))
        assertEquals("1", pref("infectCountersPlayer2"))
        // Player 1's infect counter was never touched, so its key is still unwritten.
        assertEquals("", pref("infectCountersPlayer1"))

        p2.click(R.id.selectBackgroundTextView)
        // The picker is started for a result, with requestCode 2 in its extras; that value sends
        // the choice to player 2.
        val request = shadowOf(counter).nextStartedActivityForResult
        assertEquals(2, request.intent.getIntExtra("requestCode", 0))
        val backgrounds = Robolectric.buildActivity(BackgroundsActivity::class.java, request.intent).setup().get()
        idle(1500)
        // Row 2 is pw_ajani. Choosing it saves the preference and finishes the picker.
        backgrounds.findViewById<ListView>(R.id.backgrounds_list_view).performItemClick(null, 2, 2)
        assertTrue(backgrounds.isFinishing)
        assertEquals("pw_ajani", pref("backgroundPlayer2"))
        // Even a cancelled result makes the counter show player 2's background from preferences,
        // because the choice was saved before the picker closed.
        shadowOf(counter).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        val image = p2.findViewById<ImageView>(R.id.backgroundImageView)
        // The bitmap is matched by the resource Robolectric records it was created from. The image
        // may be set after the result arrives, hence the polling.
        waitFor("player 2 shows the chosen background") {
            (image.drawable as? BitmapDrawable)?.bitmap?.let { shadowOf(it).createdFromResId } == R.drawable.pw_ajani
        }

        // Reset asks first. After confirm, both lives go back to 20 and player 2's infect counter
        // to 0, and the 0 is also stored.
        counter.onOptionsItemSelected(RoboMenuItem(R.id.item_reset_values))
        confirm()
        assertEquals(listOf("20", "20", "0"), listOf(p1.text(R.id.lifeCounterTextView),
            p2.text(R.id.lifeCounterTextView), p2.text(R.id.infectCounterTextView)))
        assertEquals("0", pref("infectCountersPlayer2"))
    }

    @Test
    fun diceShowsAFaceFromOneToSixAndRollsAgain() {
        sample()
        // Built directly, without the signed-in flow; rolling only needs the counter's menu.
        val counter = Robolectric.buildActivity(LifeCounterActivity::class.java).setup().get()
        counter.onOptionsItemSelected(RoboMenuItem(R.id.item_roll_dice))
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val title = dialog.findViewById<TextView>(R.id.dice_roll_title)!!
        // Each pass waits for a rolled face and checks that the number after the prefix is in
        // 1..6. It then presses the positive button, which keeps the dialog open and puts the
        // prompt back before the next roll.
        repeat(2) {
            waitFor("a face is rolled") { title.text.startsWith("You rolled") }
            assertTrue(title.text.toString(), title.text.removePrefix("You rolled ").toString().toInt() in 1..6)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            assertTrue(dialog.isShowing)
            assertEquals("Roll the dice", title.text.toString())
        }
    }

    @Test
    fun freeBackgroundIsSavedForThePlayerAndALockedOneOpensPatreonForANonPatron() {
        sample()
        // The device has a browser for web links.
        val browser = ComponentName("org.example.browser", "org.example.browser.Browser")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW)
            .apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        // requestCode 1 sends the chosen background to player 1.
        val intent = Intent(app, BackgroundsActivity::class.java).putExtra("requestCode", 1)
        val free = Robolectric.buildActivity(BackgroundsActivity::class.java, intent).setup().get()
        idle(1500)
        // Row 0 is free: it is saved and the picker closes.
        free.findViewById<ListView>(R.id.backgrounds_list_view).performItemClick(null, 0, 0)
        assertEquals("pw_black_wallpaper", pref("backgroundPlayer1"))
        assertTrue(free.isFinishing)

        val locked = Robolectric.buildActivity(BackgroundsActivity::class.java, intent).setup().get()
        idle(1500)
        // Row 7 is locked for a user with no patron tier. The picker stays open, player 1 keeps
        // the earlier choice, and a view intent for a Patreon page is started instead.
        locked.findViewById<ListView>(R.id.backgrounds_list_view).performItemClick(null, 7, 7)
        assertFalse(locked.isFinishing)
        assertEquals("pw_black_wallpaper", pref("backgroundPlayer1"))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertTrue(opened.dataString!!.startsWith("https://www.patreon.com/"))
    }

    @Test
    fun aTaskMagePatronFoundInPatreonsMayChooseALockedBackground() {
        sample()
        // A patron record with the third tier is written under Patreons, and the saved email of
        // user -Nana matches it. This lets checkPatreonAccount find the account before the picker
        // opens.
        FirebaseDatabase.getInstance().getReference("Patreons/2")
            .setValue(mapOf("id" to "2", "name" to "Ana", "email" to "ana@mail.example", "tier" to "III - Task Mage Patreon"))
        prefs.savePreference(key = "userID", value = "-Nana")
        prefs.savePreference(key = "userEmail_-Nana", value = "ana@mail.example")
        LoginViewModel(app).checkPatreonAccount()
        idle()
        val intent = Intent(app, BackgroundsActivity::class.java).putExtra("requestCode", 2)
        val backgrounds = Robolectric.buildActivity(BackgroundsActivity::class.java, intent).setup().get()
        idle(1500)
        // The same locked row 7 that a non-patron cannot take is saved here as pw_angrath for
        // player 2.
        backgrounds.findViewById<ListView>(R.id.backgrounds_list_view).performItemClick(null, 7, 7)
        assertEquals("pw_angrath", pref("backgroundPlayer2"))
    }

    @Test
    fun multiPlayerCounterFromTheLifeCounterMenuWithSettingsResetAndDefaults() {
        sample()
        // Four players are stored, so only four of the six player fragments are visible.
        prefs.savePreference(key = "quantityPlayers", value = "4")
        val counter = Robolectric.buildActivity(LifeCounterActivity::class.java).setup().get()
        counter.onOptionsItemSelected(RoboMenuItem(R.id.item_premium))
        var premium = next() as LifeCounterPremiumActivity
        // Counts the visible views among the tags player1Fragment to player6Fragment.
        val shown = { p: LifeCounterPremiumActivity -> (1..6).count { p.player("player${it}Fragment").visibility == View.VISIBLE } }
        assertEquals(4, shown(premium))

        premium.onOptionsItemSelected(RoboMenuItem(R.id.item_configure))
        idle()
        val settings = ShadowDialog.getLatestDialog() as AlertDialog
        // Sets initial life 30 and spinner index 1, which the assertion below reads as three
        // players. Saving finishes this screen and starts a new one.
        settings.findViewById<EditText>(R.id.initialLifeCounterEditText)!!.setText("30")
        settings.findViewById<Spinner>(R.id.quantityPlayersSpinner)!!.setSelection(1)
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(premium.isFinishing)
        premium = next() as LifeCounterPremiumActivity
        assertEquals(3, shown(premium))

        val p1 = premium.player("player1Fragment")
        // One tap gives 21: the stored life of 20 survives the settings change, and only a reset
        // applies the new initial life of 30.
        p1.click(R.id.moreTextView)
        assertEquals("21", p1.text(R.id.lifeCountersTextView))
        premium.onOptionsItemSelected(RoboMenuItem(R.id.item_reset_values))
        confirm()
        assertEquals("30", p1.text(R.id.lifeCountersTextView))
        // The reset also stores 30 under lifeCountersPlayer106, so it writes keys besides the
        // first player's.
        assertEquals("30", pref("lifeCountersPlayer106"))

        // Restoring the defaults also restarts the screen, now with six players and an initial
        // life of 40.
        premium.onOptionsItemSelected(RoboMenuItem(R.id.item_default_configurations))
        confirm()
        assertTrue(premium.isFinishing)
        assertEquals(6, shown(next() as LifeCounterPremiumActivity))
        assertEquals(listOf("40", "6"), listOf(pref("initialLifeCounter"), pref("quantityPlayers")))
    }

    @Test
    fun multiPlayerResetBeforeAnyLifeSettingUsesTheSettingsDefault() {
        val premium = premium()
        // No initial life was ever stored, so the reset falls back to 40, the same value the
        // defaults restore.
        premium.onOptionsItemSelected(RoboMenuItem(R.id.item_reset_values))
        confirm()
        assertEquals("40", premium.player("player1Fragment").text(R.id.lifeCountersTextView))
    }

    @Test
    fun multiPlayerMinusNeverGoesBelowZeroForLifeOrASelectedCounter() {
        // Player 1 starts at 1 life with its infect counter shown.
        prefs.savePreference(key = "lifeCountersPlayer101", value = "1")
        prefs.savePreference(key = "showInfectCountersPlayer101", value = true)
        val p1 = premium().player("player1Fragment")
        val infect = p1.findViewWithTag<View>("infectCountersLinearLayout")
        assertEquals(View.VISIBLE, infect.visibility)

        // Tapping the infect layout selects that counter, so minus acts on it: it holds at 0 and
        // life stays at 1.
        infect.performClick()
        p1.click(R.id.minusTextView)
        assertEquals("0", p1.findViewWithTag<TextView>("infectCountersTextView").text.toString())
        assertEquals("1", p1.text(R.id.lifeCountersTextView))

        // A second tap deselects it. Two minus taps then go from 1 to 0 and hold at 0, both on
        // screen and in preferences.
        infect.performClick()
        repeat(2) { p1.click(R.id.minusTextView) }
        assertEquals("0", p1.text(R.id.lifeCountersTextView))
        assertEquals("0", pref("lifeCountersPlayer101"))
    }

    @Test
    fun aNonPatronRenamesAPlayerButTheExtraOptionsStayLocked() {
        // With this flag on, the player dialog shows the Patreon section and disables the infect
        // and orientation options for a user with no tier.
        prefs.savePreference(key = "features_configuration_patreons", value = true)
        val premium = premium()
        val p1 = premium.player("player1Fragment")
        p1.click(R.id.settingsImageView)
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.patreonLinearLayout)!!.visibility)
        assertFalse(dialog.findViewById<View>(R.id.infectCheckBox)!!.isEnabled)
        assertFalse(dialog.findViewById<View>(R.id.orientationsSpinner)!!.isEnabled)
        dialog.findViewById<EditText>(R.id.playerNameEditText)!!.setText("Ana")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The rename still applies, and the disabled infect option leaves its preference false.
        assertEquals("Ana", p1.text(R.id.playerNameTextView))
        assertFalse(prefs.getBoolean("showInfectCountersPlayer101"))

        // In the reopened dialog, the Patreon button starts a view intent for a Patreon page.
        p1.click(R.id.settingsImageView)
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<View>(R.id.accessPatreonButton)!!.performClick()
        assertTrue(shadowOf(app).nextStartedActivity.dataString!!.startsWith("https://www.patreon.com/"))
    }

    @Test
    fun withTheExtraOptionsHiddenARenameKeepsThePlayersOrientation() {
        // Without the Patreon flag the extra options are hidden; saving a rename must leave the
        // stored orientation of 90.0 unchanged.
        prefs.savePreference(key = "orientationPlayer101", value = "90.0")
        val p1 = premium().player("player1Fragment")
        p1.click(R.id.settingsImageView)
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.playerNameEditText)!!.setText("Ana")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("Ana" to "90.0", p1.text(R.id.playerNameTextView) to pref("orientationPlayer101"))
    }

    @Test
    fun roundCalculatorFromTheDrawerShowsRoundsAsTheCountIsTyped() {
        // Typing 100 players gives 7 rounds, which falls in the 65 to 128 range of the table in
        // the next test.
        val calculator = drawer(home(), R.id.item_round_calculator)
        calculator.findViewById<EditText>(R.id.quantity_players_edittext).setText("100")
        assertEquals("7", calculator.findViewById<TextView>(R.id.quantity_rounds_textview).text.toString())
    }

    @Test
    fun roundsAtTheEdgesOfEachRange() {
        sample()
        val calculator = Robolectric.buildActivity(RoundCalculatorActivity::class.java).setup().get()
        val field = calculator.findViewById<EditText>(R.id.quantity_players_edittext)
        // Expected rounds at both ends of each range. An empty field and 1 give 0. Up to 128, each
        // range doubles the last (2, 3-4, 5-8 and so on to 65-128). Then come 129-212, 213-384,
        // 385-672, 673-1248 and 1249-2272, and every count from 2273 on, 3001 included, stays at
        // 13.
        val rounds = mapOf("" to 0, "1" to 0, "2" to 1, "3" to 2, "4" to 2, "5" to 3, "8" to 3, "9" to 4, "16" to 4,
            "17" to 5, "32" to 5, "33" to 6, "64" to 6, "65" to 7, "128" to 7, "129" to 8, "212" to 8, "213" to 9,
            "384" to 9, "385" to 10, "672" to 10, "673" to 11, "1248" to 11, "1249" to 12, "2272" to 12,
            "2273" to 13, "3000" to 13, "3001" to 13)
        // Each key is typed into the field in turn and the shown count is read straight after. The
        // count therefore follows the text as it changes, with no button press.
        val shown = rounds.keys.associateWith {
            field.setText(it)
            calculator.findViewById<TextView>(R.id.quantity_rounds_textview).text.toString().toInt()
        }
        assertEquals(rounds, shown)
    }
}
