/*
 * Shows the selectable backgrounds and stores the one the user taps. onCreate builds the view
 * model, wires the click handler and observer, then calls list(). When backgroundsAdded reports
 * true, the list view gets an adapter over a copy of viewModel.backgrounds. Tapping an item whose
 * canChoose is true saves its key as a per-player preference and closes the screen; otherwise it
 * calls redirectToPatreon.
 */
package br.com.pelrivo.view.activities

import android.os.Bundle
import android.os.SystemClock
import android.widget.ListView
import androidx.lifecycle.Observer
import br.com.pelrivo.R
import br.com.pelrivo.utils.UserPreferencesUtils
import br.com.pelrivo.view.activities.base.BaseActivity
import br.com.pelrivo.view.adapters.PlaneswalkerBackgroundsAdapter
import br.com.pelrivo.viewModel.PlaneswalkerListViewModel

class BackgroundsActivity : BaseActivity() {

    /**
     * Elapsed-realtime of the most recent tap, used to drop taps that come less than a second
     * apart.
     */
    private var lastClickTime: Long = 0
    private var adapter: PlaneswalkerBackgroundsAdapter? = null
    private lateinit var viewModel: PlaneswalkerListViewModel

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_backgrounds)
        title = getString(R.string.title_backgrounds)

        viewModel = PlaneswalkerListViewModel(this.baseContext)
        configureOnclick()
        configureObservables()
        setupCloseButton()
        viewModel.list()
    }

    override fun onResume() {
        super.onResume()
        logScreenView("LifeCounterBackgroundsSelection", "BackgroundsActivity")
    }

    private fun configureOnclick() {
        findViewById<ListView>(R.id.backgrounds_list_view).setOnItemClickListener { _, _, position, _ ->
            if (SystemClock.elapsedRealtime() - lastClickTime > 1000) {
                val selectedBackground = viewModel.getBackground(position)
                if (selectedBackground.canChoose) {
                    val extras = intent.extras
                    if (extras != null) {
                        // The caller's requestCode extra picks the player slot, so 2 gives the key
                        // backgroundPlayer2. Without extras nothing is saved, but the screen still
                        // finishes.
                        persistBackground(extras.getInt("requestCode"), selectedBackground.key)
                    }
                    finish()
                } else {
                    redirectToPatreon()
                }
            }
            lastClickTime = SystemClock.elapsedRealtime()
        }
    }

    private fun persistBackground(player: Int, key: String) {
        val userPreferencesUtils = UserPreferencesUtils(applicationContext)
        userPreferencesUtils.savePreference("backgroundPlayer$player", key)
    }

    private fun configureObservables() {
        viewModel.backgroundsAdded.observe(this, Observer { success ->
            if (success == true) {
                val items = viewModel.backgrounds
                adapter = PlaneswalkerBackgroundsAdapter(this, items.toMutableList())
                findViewById<ListView>(R.id.backgrounds_list_view).adapter = adapter
                adapter?.notifyDataSetChanged()
            }
        })
    }
}
