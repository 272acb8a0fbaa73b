/*
 * Shows the about screen: onCreate inflates the layout, sets the title and the version label,
 * whose end year is read from the device clock, then configures the Patreon text. configurePatreon
 * shows that text as an underlined link only when a stored feature flag is true, and otherwise
 * hides it.
 */
package br.com.pelrivo.view.activities

import android.content.Context
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import br.com.pelrivo.R
import br.com.pelrivo.model.general.configurations.FeatureConfiguration
import br.com.pelrivo.model.general.configurations.UserConfiguration
import br.com.pelrivo.utils.UserPreferencesUtils
import br.com.pelrivo.view.activities.base.BaseMenuActivity
import kotlinx.android.synthetic.main.activity_about.*
import java.util.Calendar

class AboutActivity : BaseMenuActivity() {

    /** OVERRIDES **/

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must come before any access to the synthetic views of this layout.
        setContentView(R.layout.activity_about)
        title = getString(R.string.menu_about)

        // Set version:
        version_textview.text = "1.9.1 (90) - 2018-${Calendar.getInstance().get(Calendar.YEAR)}"

        configurePatreon()
    }

    override fun onResume() {
        super.onResume()
        logScreenView("About", "AboutActivity")
    }

    /** PRIVATE METHODS **/

    private fun configurePatreon() {
        val context: Context = applicationContext
        val utils = UserPreferencesUtils(context)
        // The flag is read once per onCreate, so a changed flag only shows after the screen is
        // recreated.
        if (utils.getBoolean(FeatureConfiguration.PATREON.value)) {
            bePatreonTextView!!.paintFlags = bePatreonTextView!!.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            bePatreonTextView!!.setOnClickListener {
                redirectToPatreon()
            }

            // Users that already have a Patreon tier get the upgrade text
            val patreonTier = utils.getString(UserConfiguration.PATREON_TIER.value)
            // Any non-empty tier changes only the wording, and a click still calls
            // redirectToPatreon.
            if (patreonTier.length > 0)
                bePatreonTextView!!.text = getString(R.string.upgrade_patreon)

        } else {
            bePatreonTextView!!.visibility = View.GONE
        }
    }

}
