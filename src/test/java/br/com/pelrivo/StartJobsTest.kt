/*
 * Covers the start jobs under Robolectric: the splash copying configuration, the exchange rate and
 * the patron tier into preferences, e-mail and Google login, sign-up, password reset and logout.
 * Most tests seed the database with the flags fragment, build an activity, act on its views, run
 * posted work with idle(), then check the next started activity, the latest SweetAlert dialog's
 * text or values read back through UserPreferencesUtils. Two system properties are process-wide,
 * so the exchange URL is cleared after each test. Dialog helpers read and confirm the most recent
 * dialog only, so checks must come right after the action that shows it.
 */
package br.com.pelrivo

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.pelrivo.stubs.LocalApiServer
import br.com.pelrivo.utils.UserPreferencesUtils
import br.com.pelrivo.view.activities.*
import cn.pedant.SweetAlert.SweetAlertDialog
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Jobs 1-6: start, e-mail and Google login, sign-up, forgot password, logout. */
@RunWith(RobolectricTestRunner::class)
class StartJobsTest : AppTest() {
    /**
     * A getter, so each use builds a fresh UserPreferencesUtils over the application context.
     */
    private val prefs get() = UserPreferencesUtils(app)
    /**
     * A JSON fragment without outer braces, so tests wrap it as "{$flags}" or join further nodes
     * after a comma.
     */
    private val flags = """"Menus":{"Platforms":{"Android":{"googleSignIn":true,"notifications":true,"maintenance":false}},
        "Toolbox":{"buy":true},"StoreArticles":{"ligamagic":true}},
        "Feeds":{"f1":{"articleName":"News","articleStoreLogo":"LigaMagic","articleURL":"https://example.org/1","visible":true}}"""

    @After
    fun clearProperties() { System.clearProperty("pelrivo.exchange.url") }

    /**
     * Polls for up to 5000 ms, running posted work for 50 ms and sleeping 20 ms each round, which
     * lets work on other threads make progress. The final assert checks the condition once more,
     * so a late success still passes.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) { idle(50); Thread.sleep(20) }
        assertTrue("condition not met in time", condition())
    }

    /**
     * Reads the content text view of the most recently shown dialog. It fails with a cast error
     * when that dialog is not a SweetAlertDialog.
     */
    private fun dialogText(): String = (ShadowDialog.getLatestDialog() as SweetAlertDialog)
        .findViewById<TextView>(cn.pedant.SweetAlert.R.id.content_text).text.toString()

    private fun confirmDialog() {
        // After the confirm click, idle(1000) gives the dialog's follow-up work time to run, such
        // as finishing the activity.
        ShadowDialog.getLatestDialog().findViewById<View>(cn.pedant.SweetAlert.R.id.confirm_button).performClick()
        idle(1000)
    }

    /**
     * Each pair is a view id and the text to put into that EditText.
     */
    private fun fill(activity: Activity, vararg fields: Pair<Int, String>) =
        fields.forEach { (id, text) -> activity.findViewById<EditText>(id).setText(text) }

    @Test
    fun splashCopiesConfigurationStoresTheRateAndTheTierThenOpensHome() {
        // The splash's exchange request goes to this server, which serves the files in
        // stubs/data/api.
        val server = LocalApiServer(File("stubs/data/api")).start()
        System.setProperty("pelrivo.exchange.url", server.baseUrl)
        // The patron e-mail is upper case here and lower case in the account, yet the tier is
        // expected to be stored, so the match must ignore case.
        database("""{$flags,"Accounts":{"-Np":{"email":"patron@mail.example"}},
            "Patreons":{"1":{"name":"Pat","email":"PATRON@mail.example","tier":"II - Apprentice Patreon"}}}""")
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("patron@mail.example", "secret1")
        prefs.savePreference(key = "userID", value = "-Np")
        prefs.savePreference(key = "userEmail_-Np", value = "patron@mail.example")
        Robolectric.buildActivity(SplashScreen::class.java).setup()
        // Waits for the rate to be stored before stopping the server, so the request is not cut
        // off.
        waitFor { prefs.getString("dollarQuotation").isNotEmpty() }
        server.stop()
        // Lets the splash delay pass before reading the next started activity.
        idle(2500)
        assertTrue(next() is HomeActivity)
        assertEquals("II - Apprentice Patreon", prefs.getString("patreonTier"))
        // Flags from Toolbox and StoreArticles come back as preferences named after their section
        // and key.
        assertTrue(prefs.getBoolean("toolbox_configuration_buy") && prefs.getBoolean("feeds_visibility_ligamagic"))
        // These two are expected to be true, though the flags set neither.
        assertTrue(prefs.getBoolean("preferences_push_spoilers") && prefs.getBoolean("preferences_news_mypcards"))
    }

    @Test
    fun splashGoesOnWhenTheExchangeHostFails() {
        // Port 1 on loopback refuses the connection, so the exchange request fails.
        System.setProperty("pelrivo.exchange.url", "http://127.0.0.1:1/")
        database("{$flags}")
        Robolectric.buildActivity(SplashScreen::class.java).setup()
        idle(2500)
        assertTrue(next() is LoginActivity)
        // The failed request leaves the rate empty, and the splash still moves on to login.
        assertEquals("", prefs.getString("dollarQuotation"))
    }

    @Test
    fun emailLoginCreatesTheAccountAndOpensHome() {
        database("{$flags}")
        // Signing out leaves an auth user that has no node under Accounts, so the login must
        // create that node.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("new@mail.example", "secret1")
        FirebaseAuth.getInstance().signOut()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        fill(login, R.id.input_email to "new@mail.example", R.id.input_password to "secret1")
        login.findViewById<View>(R.id.btn_login).performClick()
        idle()
        assertTrue(next() is HomeActivity)
        val id = prefs.getString("userID")
        // The new Accounts entry carries type Freemium, and its key is the stored userID.
        assertTrue(FirebaseDatabase.getInstance().toJson("Accounts/$id").contains("\"type\":\"Freemium\""))
        assertEquals("new@mail.example", prefs.getString("userEmail_$id"))
    }

    @Test
    fun loginRefusesEmptyOrMalformedEmailWrongPasswordAndNoNetwork() {
        database("{$flags}")
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("old@mail.example", "secret1")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val email = login.findViewById<EditText>(R.id.input_email)
        // The first click has both fields empty, so the e-mail gets the required-field error.
        login.findViewById<View>(R.id.btn_login).performClick()
        assertEquals(login.getString(R.string.required_field), email.error)
        fill(login, R.id.input_email to "old@", R.id.input_password to "secret1")
        login.findViewById<View>(R.id.btn_login).performClick()
        assertEquals(login.getString(R.string.invalid_email), email.error)
        fill(login, R.id.input_email to "old@mail.example", R.id.input_password to "wrong12")
        login.findViewById<View>(R.id.btn_login).performClick()
        idle()
        assertEquals(login.getString(R.string.login_error), dialogText())
        // With no active network, the no-internet dialog is read without idle(), so it must appear
        // during the click itself.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        login.findViewById<View>(R.id.btn_login).performClick()
        assertEquals(login.getString(R.string.no_internet_message), dialogText())
    }

    @Test
    fun googleLoginShownByItsFlagSignsInWithTheTokenAndOpensHome() {
        database("{$flags}")
        // The flag is read when the screen is built, so it must be stored before buildActivity.
        prefs.savePreference(key = "features_configuration_googleSignIn", value = true)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val button = login.findViewById<View>(R.id.btn_login_google)
        assertEquals(View.VISIBLE, button.visibility)
        (button as android.view.ViewGroup).getChildAt(0).performClick() // SignInButton hands clicks from its inner button
        // The sign-in request the screen started for a result, answered below with its own intent.
        val request = shadowOf(login).nextStartedActivityForResult
        // The device would answer with the chosen account; its id token stands for the e-mail in the auth stand-in.
        val account = GoogleSignInAccount.zaa("1", "g@mail.example", "g@mail.example", null, null, null, null, 0L, "g", emptySet<com.google.android.gms.common.api.Scope>())
        // The account goes back under the "googleSignInAccount" extra, and the stored e-mail must
        // come from it.
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        idle()
        assertTrue(next() is HomeActivity)
        assertEquals("g@mail.example", prefs.getString("userEmail_${prefs.getString("userID")}"))

        // With the flag off, a newly built login screen hides the Google button entirely.
        prefs.savePreference(key = "features_configuration_googleSignIn", value = false)
        val plain = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(View.GONE, plain.findViewById<View>(R.id.btn_login_google).visibility)
    }

    @Test
    fun signupRefusesMismatchAndShortPasswordsThenCreatesTheAccount() {
        database("{$flags}")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.link_signup).performClick()
        val signup = next()
        // One click must flag both fields: "abc" as an invalid password and "abd" as not matching.
        fill(signup, R.id.input_email to "s@mail.example", R.id.input_email_confirmation to "s@mail.example",
            R.id.input_password to "abc", R.id.input_password_confirmation to "abd")
        signup.findViewById<View>(R.id.btn_signup).performClick()
        assertEquals(signup.getString(R.string.invalid_password), signup.findViewById<EditText>(R.id.input_password).error)
        assertEquals(signup.getString(R.string.field_not_match), signup.findViewById<EditText>(R.id.input_password_confirmation).error)
        fill(signup, R.id.input_password to "secret1", R.id.input_password_confirmation to "secret1")
        signup.findViewById<View>(R.id.btn_signup).performClick()
        idle()
        assertEquals(signup.getString(R.string.account_created), dialogText())
        confirmDialog()
        assertTrue(signup.isFinishing)
        // Signing in with the same credentials shows the account exists in auth, not only in the
        // dialog.
        val signIn = FirebaseAuth.getInstance().signInWithEmailAndPassword("s@mail.example", "secret1")
        idle()
        assertTrue(signIn.isSuccessful)
    }

    @Test
    fun forgotPasswordSendsTheResetForAKnownEmailOnly() {
        database("{$flags}")
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("old@mail.example", "secret1")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.link_forgot_password).performClick()
        val forgot = next()
        // An address with no auth user must give the reset error rather than the sent message.
        fill(forgot, R.id.input_email to "nobody@mail.example")
        forgot.findViewById<View>(R.id.btn_reset).performClick()
        idle()
        assertEquals(forgot.getString(R.string.reset_password_error), dialogText())
        fill(forgot, R.id.input_email to "old@mail.example")
        forgot.findViewById<View>(R.id.btn_reset).performClick()
        idle()
        // For a known address, the dialog text includes that address.
        assertTrue(dialogText().contains("old@mail.example"))
        confirmDialog()
        assertTrue(forgot.isFinishing)
    }

    @Test
    fun logoutAsksThenClearsTheUserAndOpensLogin() {
        database("{$flags}")
        prefs.savePreference(key = "userID", value = "-Nold")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        idle()
        val drawer = home.findViewById<com.google.android.material.navigation.NavigationView>(R.id.menu_navigation_view)
        // Triggers the logout item as if picked from the drawer, without opening it.
        drawer.menu.performIdentifierAction(R.id.item_logout, 0)
        idle()
        assertEquals(home.getString(R.string.msg_logout), dialogText())
        confirmDialog()
        // Confirming clears the stored userID to an empty string before login opens.
        assertEquals("", prefs.getString("userID"))
        assertTrue(next() is LoginActivity)
    }
}
