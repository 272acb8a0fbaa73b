/*
 * Lists formats and, on a tap, opens either the valid sets or the banned cards for the chosen
 * format, as picked by the action type that newIntent puts in the extras. onCreate sets the
 * layout, shows or hides the banner, wires the click handler and the formatsAdded observer, and
 * then calls list(). The observer builds the list adapter and closes the progress dialog. Taps are
 * throttled through the inherited lastClickTime.
 */
package br.com.pelrivo.view.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import br.com.pelrivo.R
import br.com.pelrivo.model.general.configurations.PatreonTiers
import br.com.pelrivo.model.general.configurations.UserConfiguration
import br.com.pelrivo.utils.AdMobUtils
import br.com.pelrivo.utils.UserPreferencesUtils
import br.com.pelrivo.view.activities.base.BaseMenuActivity
import br.com.pelrivo.view.adapters.FormatAdapter
import br.com.pelrivo.viewModel.FormatsViewModel
import kotlinx.android.synthetic.main.activity_formats.*

class FormatsActivity : BaseMenuActivity() {

    private lateinit var viewModel: FormatsViewModel
    private var adapter: FormatAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.formats)
        verifyInternetAndLoadView {
            setContentView(R.layout.activity_formats)
            showAdMob()
            viewModel = FormatsViewModel(baseContext)
            configureOnclick()
            configureObservables()

            setProgressDialogStatus(true)
            viewModel.list()
        }
    }

    override fun onResume() {
        super.onResume()

        logScreenView("Formats", "FormatsActivity")
    }

    private fun showAdMob() {
        // The saved tier decides through canShowAdMob whether the adaptive banner loads; otherwise
        // the container is removed from the layout.
        val preference = UserPreferencesUtils(applicationContext)
        val tier = preference.getString(UserConfiguration.PATREON_TIER.value)

        if (PatreonTiers.canShowAdMob(tier)) {
            AdMobUtils.showAdaptiveBanner(
                applicationContext,
                windowManager,
                ad_view_container,
                "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
            )
        } else {
            ad_view_container.visibility = View.GONE
        }
    }

    private fun configureOnclick() {
        formats_list_view.setOnItemClickListener { _, _, position, _ ->
            if (SystemClock.elapsedRealtime() - lastClickTime > 1000) {
                // Reached only when more than 1000 ms have passed since the previous tap; position
                // indexes the view model's formats in the same order the adapter shows them.
                val format = viewModel.getFormat(position)
                val extras = intent.extras
                // Without this extra, both checks below fail and the tap opens nothing.
                val formatActionType = extras?.getString(FORMAT_ACTION_TYPE)

                // Compared in lower case, so "VALID_SETS" also matches. Each action logs
                // format_selected with the index, format name and action before it starts its
                // screen by firebaseID.
                if (formatActionType?.toLowerCase() == "valid_sets") {
                    logCustomEvent(
                        "format_selected",
                        mapOf(
                            "index" to position.toString(),
                            "format" to format.name,
                            "action" to "valid_sets"
                        )
                    )

                    startActivity(ValidSetsActivity.newIntent(this, format.firebaseID))
                }

                if (formatActionType?.toLowerCase() == "banned_cards") {
                    logCustomEvent(
                        "format_selected",
                        mapOf(
                            "index" to position.toString(),
                            "format" to format.name,
                            "action" to "banned_cards"
                        )
                    )

                    startActivity(BannedCardsActivity.newIntent(this, format.firebaseID))
                }
            }

            // Updated on every tap, blocked or not: after taps at 2000 and 2600 ms, a third tap at
            // 3400 ms is still ignored because only 800 ms have passed.
            lastClickTime = SystemClock.elapsedRealtime()
        }
    }

    private fun configureObservables() {
        viewModel.formatsAdded.observe(this, { added ->
            if (added == true) {
                // toMutableList gives the adapter a list separate from viewModel.formats.
                adapter = FormatAdapter(this, viewModel.formats.toMutableList())
                formats_list_view.adapter = adapter
                adapter?.notifyDataSetChanged()
                setProgressDialogStatus(false)
            }
        })
    }

    companion object {
        const val FORMAT_ACTION_TYPE = "format"
        /**
         * Any action type other than valid_sets or banned_cards, in any letter case, still lists
         * the formats, but taps then open nothing.
         */
        fun newIntent(
            context: Context,
            formatActionType: String
        ): Intent {
            val intent = Intent(context, FormatsActivity::class.java)
            intent.putExtra(FORMAT_ACTION_TYPE, formatActionType)

            return intent
        }
    }
}
