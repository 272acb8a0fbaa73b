/*
 * Opening screen that sets default preferences, loads configuration and exchange data through
 * LoginViewModel, and clears saved life counter data. When configurationsLoaded turns true, it
 * waits delayMillis and then routes to HomeActivity or LoginActivity, finishing itself. Pressing
 * back during that wait cancels the pending routing.
 */
package br.com.pelrivo.view.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent

import androidx.appcompat.app.AppCompatActivity

import br.com.pelrivo.R
import br.com.pelrivo.model.general.configurations.UserConfiguration
import br.com.pelrivo.utils.UserPreferencesUtils
import br.com.pelrivo.viewModel.LoginViewModel

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.ktx.Firebase

class SplashScreen : AppCompatActivity() {
    lateinit var viewModel: LoginViewModel

    /**
     * Time in milliseconds between the configurations loading and leaving the splash; 2000 gives
     * two seconds.
     */
    private val delayMillis = 2000

    // Handler() binds to the creating thread's looper, which is the main thread here.
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_splash_screen)

        viewModel = LoginViewModel(baseContext)

        // The observer is registered before the loads start, so the navigation trigger is already
        // in place when loadConfigurations reports back.
        this.configureObservables()

        viewModel.checkDefaultPreferences()
        viewModel.checkDefaultPushConfiguration()
        viewModel.checkDefaultSearchLanguage()
        viewModel.loadConfigurations()
        viewModel.loadExchange()
        viewModel.checkPatreonAccount()

        // Clear local saved life counter matches
        clearLifeCounterData()
    }

    override fun onResume() {
        super.onResume()
        (Firebase.analytics).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW) {
            param(FirebaseAnalytics.Param.SCREEN_NAME, "SplashScreen")
            param(FirebaseAnalytics.Param.SCREEN_CLASS, "SplashScreen")
        }
    }

    private fun configureObservables() {
        viewModel.configurationsLoaded.observe(this) {
            // Only a true value schedules the routing; false leaves the splash waiting.
            if (it) {
                handler.postDelayed({ validateFirstActivity() }, delayMillis.toLong())
            }
        }
    }

    /**
     * Writes an empty string to each of the eight keys instead of removing them, and does so on
     * every launch of this screen.
     */
    private fun clearLifeCounterData() {
        val preferencesUtils = UserPreferencesUtils(applicationContext)

        preferencesUtils.savePreference("lifeCountersPlayer1", "")
        preferencesUtils.savePreference("lifeCountersPlayer2", "")
        preferencesUtils.savePreference("infectCountersPlayer1", "")
        preferencesUtils.savePreference("infectCountersPlayer2", "")
        preferencesUtils.savePreference("lifeCountersPlayer11", "")
        preferencesUtils.savePreference("lifeCountersPlayer12", "")
        preferencesUtils.savePreference("lifeCountersPlayer13", "")
        preferencesUtils.savePreference("lifeCountersPlayer14", "")
    }

    /*
    * Verificar Usuario Logado
    * */

    private fun validateFirstActivity() {
        // Login is the default target; it is replaced only when Firebase has a signed-in user and
        // a non-empty user id is stored locally.
        var intent = Intent(this, LoginActivity::class.java)

        if (FirebaseAuth.getInstance().currentUser != null) {

            val preferencesUtils = UserPreferencesUtils(applicationContext)
            val userId = preferencesUtils.getString(UserConfiguration.USER_ID.value)

            if (userId != "") {
                intent = Intent(this, HomeActivity::class.java)
            } else {
                // A Firebase session without a stored user id is signed out, and the login screen
                // opens.
                FirebaseAuth.getInstance().signOut()
            }
        }

        startActivity(intent)
        // Finishing keeps the splash out of the back stack, so pressing back on the next screen
        // does not return here.
        finish()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back closes the splash, drops the pending opening of the next screen and consumes the
        // key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handler.removeCallbacksAndMessages(null)
            this.finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
