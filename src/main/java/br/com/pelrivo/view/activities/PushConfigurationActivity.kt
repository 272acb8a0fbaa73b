/*
 * Lets the user switch four kinds of push notification on or off, each tied to a Firebase Cloud
 * Messaging topic and a stored boolean preference. onCreate sets the layout inside the callback
 * given to verifyInternetAndLoadView, then hides rows whose feature flag is off, sets each switch
 * from the saved user preference and only then attaches listeners. A listener logs an analytics
 * event and passes its switch, a preference key and a language-suffixed topic to
 * switchStatusChanged. That method subscribes or unsubscribes, and it writes the preference only
 * once the Firebase task succeeds.
 */
package br.com.pelrivo.view.activities

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.Toast
import br.com.pelrivo.R
import br.com.pelrivo.model.general.configurations.PushConfiguration
import br.com.pelrivo.model.general.configurations.UserConfiguration
import br.com.pelrivo.utils.LanguageUtils
import br.com.pelrivo.utils.UserPreferencesUtils
import br.com.pelrivo.view.activities.base.BaseActivity
import com.google.firebase.messaging.FirebaseMessaging

class PushConfigurationActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setupCloseButton()
        title = getString(R.string.configuration_notifications)

        // The three setup calls must stay inside this callback after setContentView, because each
        // of them looks up views that exist only once this layout is set.
        verifyInternetAndLoadView{

            setContentView(R.layout.activity_push_configuration)
            verifyOptionsVisibility()
            configureSwitches()
            configureListeners()

        }

    }

    override fun onResume() {
        super.onResume()
       logScreenView("PushConfiguration", "PushConfigurationActivity")
        
    }

    private fun verifyOptionsVisibility() {

        val utils = UserPreferencesUtils(applicationContext)
        // A row is hidden when its PushConfiguration flag reads false. The flag and row names
        // differ for two rows: EVENTS controls the top8 row and FEEDS controls the news row.
        if (!utils.getBoolean(PushConfiguration.BANNEDS.value)) {
            this.findViewById<LinearLayout>(R.id.bannedsLinearLayout).visibility = View.GONE
        }

        if (!utils.getBoolean(PushConfiguration.EVENTS.value)) {
            this.findViewById<LinearLayout>(R.id.top8LinearLayout).visibility = View.GONE
        }

        if (!utils.getBoolean(PushConfiguration.FEEDS.value)) {
            this.findViewById<LinearLayout>(R.id.newsLinearLayout).visibility = View.GONE
        }

        if (!utils.getBoolean(PushConfiguration.SPOILERS.value)) {
            this.findViewById<LinearLayout>(R.id.spoilersLinearLayout).visibility = View.GONE
        }

    }

    private fun configureSwitches() {

        val context = applicationContext
        val utils = UserPreferencesUtils(context)

        // Switches are set before configureListeners runs, so these assignments fire no listener
        // and send no subscribe or unsubscribe request.
        this.findViewById<Switch>(R.id.switchSpoiler).isChecked =
            utils.getBoolean(UserConfiguration.PUSH_SPOILERS.value)

        this.findViewById<Switch>(R.id.switchBanned).isChecked =
            utils.getBoolean(UserConfiguration.PUSH_BANNEDS.value)

        this.findViewById<Switch>(R.id.switchTop8).isChecked =
            utils.getBoolean(UserConfiguration.PUSH_TOP8.value)

        this.findViewById<Switch>(R.id.switchNews).isChecked =
            utils.getBoolean(UserConfiguration.PUSH_FEED.value)

    }

    private fun configureListeners() {

        // The language is read once per call and appended to every topic. For example, a language
        // value of "pt" makes the spoiler topic "spoilers_pt".
        val language = LanguageUtils.deviceLanguage

        this.findViewById<Switch>(R.id.switchSpoiler).setOnCheckedChangeListener { _, checked ->
            this@PushConfigurationActivity.logCustomEvent("switch_spoilers", mapOf("value" to checked.toString()))
            // The switch is looked up again and passed on so that switchStatusChanged can flip it
            // back when the request fails.
            val switch = this.findViewById<Switch>(R.id.switchSpoiler)
            switchStatusChanged(switch, checked, "preferences_push_spoilers", "spoilers_" + language)
        }

        this.findViewById<Switch>(R.id.switchBanned).setOnCheckedChangeListener { _, checked ->
            this@PushConfigurationActivity.logCustomEvent("switch_banneds", mapOf("value" to checked.toString()))
            val switch = this.findViewById<Switch>(R.id.switchBanned)
            switchStatusChanged(switch, checked, "preferences_push_banneds", "banneds_" + language)
        }

        this.findViewById<Switch>(R.id.switchTop8).setOnCheckedChangeListener { _, checked ->
            this@PushConfigurationActivity.logCustomEvent("switch_top8", mapOf("value" to checked.toString()))
            val switch = this.findViewById<Switch>(R.id.switchTop8)
            // The top8 switch maps to an "events_all_" topic and the news switch to a "news_all_"
            // topic, so switch names and topic names do not match one to one.
            switchStatusChanged(switch, checked, "preferences_push_top8", "events_all_" + language)
        }

        this.findViewById<Switch>(R.id.switchNews).setOnCheckedChangeListener { _, checked ->
            this@PushConfigurationActivity.logCustomEvent("switch_articles", mapOf("value" to checked.toString()))
            val switch = this.findViewById<Switch>(R.id.switchNews)
            switchStatusChanged(switch, checked, "preferences_push_news", "news_all_" + language)
        }

    }

    // Subscribes or unsubscribes the topic; on failure the switch is flipped back.
    private fun switchStatusChanged(switch: Switch, isChecked: Boolean, preferenceKey: String, topic: String) {

        val context = applicationContext
        val utils = UserPreferencesUtils(context)

        if (isChecked) {
            // The completion listener runs later. Saving the preference only on success keeps the
            // stored value in line with the last subscription Firebase accepted.
            FirebaseMessaging.getInstance().subscribeToTopic(topic)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        utils.savePreference(preferenceKey, true)
                        Toast.makeText(baseContext, getString(R.string.configuration_update_success), Toast.LENGTH_SHORT).show()
                    } else {
                        // The switch is flipped back with the listeners detached, so no opposite
                        // request is sent; they are attached again afterwards.
                        switch.setOnCheckedChangeListener(null)
                        switch.isChecked = false
                        // This re-attaches all four listeners, not only this switch's listener,
                        // and reads the device language again.
                        configureListeners()
                        Toast.makeText(baseContext, getString(R.string.configuration_update_error), Toast.LENGTH_SHORT).show()
                    }
                }
        } else {
            // Mirrors the subscribe branch: success stores false, and failure sets the switch back
            // to checked.
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        utils.savePreference(preferenceKey, false)
                        Toast.makeText(baseContext, getString(R.string.configuration_update_success), Toast.LENGTH_SHORT).show()
                    } else {
                        switch.setOnCheckedChangeListener(null)
                        switch.isChecked = true
                        configureListeners()
                        Toast.makeText(baseContext, getString(R.string.configuration_update_error), Toast.LENGTH_SHORT).show()
                    }
                }
        }
    }

}
