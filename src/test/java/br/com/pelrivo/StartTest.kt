/*
 * Checks the splash's routing and the Account lookup against a small database with one Freemium
 * account, a cardSearch flag and a feed. splash() builds SplashScreen and waits 2500 ms so the
 * next started activity can be read. With nobody signed in, the splash opens login, with or
 * without a maintenance node. With a signed-in user and a stored id, it opens home. Account finds
 * an id by e-mail or creates a new Freemium entry.
 */
package br.com.pelrivo

import br.com.pelrivo.data.firebase.Account
import br.com.pelrivo.utils.UserPreferencesUtils
import br.com.pelrivo.view.activities.HomeActivity
import br.com.pelrivo.view.activities.LoginActivity
import br.com.pelrivo.view.activities.SplashScreen
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {
    private val menus = """{"Menus":{"Platforms":{"Android":{"cardSearch":true,"maintenance":false}}},
        "Accounts":{"-Nold":{"email":"old@mail.example","type":"Freemium"}},
        "Feeds":{"f1":{"articleName":"News","articleStoreLogo":"LigaMagic","articleURL":"https://example.org/1","visible":true}}}"""

    private fun splash() {
        Robolectric.buildActivity(SplashScreen::class.java).setup()
        idle(2500)
    }

    @Test
    fun splashOpensLoginWhenNobodyIsSignedIn() {
        database(menus)
        splash()
        assertTrue(next() is LoginActivity)
        // The cardSearch flag from Menus must be copied into preferences as
        // features_configuration_cardSearch.
        assertTrue(UserPreferencesUtils(app).getBoolean("features_configuration_cardSearch"))
    }

    @Test
    fun splashOpensLoginWithoutAMaintenanceNode() {
        // Removes only the maintenance entry. If the string stopped matching, replace would leave
        // menus unchanged and the test would check nothing new.
        database(menus.replace(",\"maintenance\":false", ""))
        splash()
        assertTrue(next() is LoginActivity)
    }

    @Test
    fun splashOpensHomeForASignedInUserWithAStoredId() {
        database(menus)
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("old@mail.example", "secret1")
        // Lets the user creation complete before the splash checks who is signed in.
        idle()
        UserPreferencesUtils(app).savePreference(key = "userID", value = "-Nold")
        splash()
        assertTrue(next() is HomeActivity)
    }

    @Test
    fun accountIsFoundByEmailOrCreated() {
        database(menus)
        var found = ""
        // getUserID answers through the callback, so the value is read only after idle().
        Account().getUserID("old@mail.example") { found = it }
        idle()
        assertEquals("-Nold", found)

        var created = false
        // The callback runs for an e-mail with no account, after a Freemium entry is written under
        // Accounts.
        Account().verifyNewByEmail("new@mail.example") { created = true }
        idle()
        assertTrue(created)
        val accounts = FirebaseDatabase.getInstance().toJson("Accounts")
        assertTrue(accounts, accounts.contains("\"email\":\"new@mail.example\"") && accounts.contains("\"type\":\"Freemium\""))
        var newId = ""
        Account().getUserID("new@mail.example") { newId = it }
        idle()
        // The created account gets its own key, distinct from the existing -Nold.
        assertTrue(newId.isNotEmpty() && newId != "-Nold")
    }
}
