/*
 * Shows the sets valid for a format passed in the launch intent and lets the user narrow them with
 * an action-bar search. The view and ValidSetsViewModel are built only when BaseActivity's
 * connectivity and maintenance checks pass. onCreate then either applies a search query from the
 * intent or asks for the full list. Results arrive through two LiveData observers that replace the
 * ListView adapter, and tapping a row opens SpoilersActivity.
 */
package br.com.pelrivo.view.activities

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.Menu
import android.widget.ListView
import android.widget.SearchView
import br.com.pelrivo.R
import br.com.pelrivo.utils.NetworkUtils
import br.com.pelrivo.view.activities.base.BaseActivity
import br.com.pelrivo.view.adapters.SimpleTextAdapter
import br.com.pelrivo.viewModel.ValidSetsViewModel

class ValidSetsActivity : BaseActivity(), SearchView.OnQueryTextListener {
    /**
     * Assigned only inside the verifyInternetAndLoadView block, so code that reads it relies on
     * that block having run; a lateinit read before assignment throws.
     */
    private lateinit var viewModel: ValidSetsViewModel
    /**
     * Stays null until the options menu is inflated after onCreate, so the first handleIntent
     * call's clearFocus does nothing.
     */
    private var searchView: SearchView? = null
    private var adapter: SimpleTextAdapter? = null

    // region Lifecycle
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(getString(R.string.menu_valid_sets))

        verifyInternetAndLoadView {
            setContentView(R.layout.activity_valid_sets)

            configureOnclick()
            setupBackButton()

            // A missing format extra becomes an empty string rather than null.
            viewModel = ValidSetsViewModel(baseContext, intent.extras?.getString(FORMAT) ?: "")

            configureObservables()

            // A search intent filters instead of loading the full list, so only one of the two
            // requests is made.
            if (!handleIntent(intent)) {
                viewModel.list()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        logScreenView("ValidSets", "ValidSetsActivity")
    }
    // endregion

    // region Search menu configuration
    override fun onQueryTextSubmit(query: String?): Boolean {
        // Returning false leaves submission to the SearchView's default handling, since filtering
        // already happens while typing.
        return false
    }

    override fun onQueryTextChange(newText: String?): Boolean {

        // Filters on every keystroke; a null text is skipped but still reported as handled.
        newText?.let { viewModel.filter(it) }
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        verifyMaintenanceAndLoadMenu {
            // Offline no sets load and the view model is never made, so there is no search box.
            if (NetworkUtils.isConnected(this)) {
                // Inflate the menu; this adds items to the action bar if it is present.
                menuInflater.inflate(R.menu.search_menu, menu)

                val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
                val searchMenuItem = menu.findItem(R.id.search)
                searchView = searchMenuItem.actionView as SearchView
                searchView?.setSearchableInfo(searchManager.getSearchableInfo(componentName))
                searchView?.isSubmitButtonEnabled = false
                searchView?.setOnQueryTextListener(this)
            }
        }
        return true
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent): Boolean {
        // The result tells onCreate whether to skip the full list; onNewIntent ignores it.
        return if (Intent.ACTION_SEARCH == intent.action) {
            searchView?.clearFocus()

            intent.getStringExtra(SearchManager.QUERY)?.let {
                viewModel.filter(it)
            }
            true
        } else {
            false
        }
    }
    // endregion

    private var lastClickTime: Long = 0
    private fun configureOnclick() {
        val lvSets = findViewById<ListView>(R.id.valid_sets_list_view)
        lvSets.setOnItemClickListener { _, _, position, _ ->
            // Ignore clicks arriving within one second of the previous one
            if (SystemClock.elapsedRealtime() - lastClickTime > 1000) {
                // Opens the spoilers screen only when the row exists and both set and setName are
                // non-null and non-blank.
                viewModel.getSetAtIndex(position)?.let {
                    it.set?.let { set ->
                        it.setName?.let { setName ->

                            if (!set.isNullOrBlank() && !setName.isNullOrBlank()) {
                                logCustomEvent(
                                    "set_selected",
                                    mapOf("index" to position.toString(), "name" to setName)
                                )
                                startActivity(
                                    SpoilersActivity.newIntent(
                                        this,
                                        set,
                                        setName
                                    )
                                )
                            }
                        }
                    }
                }
            }
            // Updated on every tap, even ignored ones, so the window restarts each time: taps at
            // 0, 600 and 1300 ms open only the first, because 1300 − 600 = 700 is not over 1000.
            lastClickTime = SystemClock.elapsedRealtime()
        }
    }

    private fun configureObservables() {
        // Only a true value rebuilds the list from getSets; false or null leaves the current
        // adapter.
        viewModel.setsAdded.observe(this) { value ->
            if (value == true) showSets()
        }

        viewModel.setsFiltered.observe(this) { sets ->
            sets?.let {
                // An empty filter result keeps the previous adapter, so the list still shows what
                // it showed before instead of going blank.
                if (it.isNotEmpty()) {
                    adapter = SimpleTextAdapter(this, it.toMutableList())

                    findViewById<ListView>(R.id.valid_sets_list_view).adapter = adapter
                    adapter?.notifyDataSetChanged()
                }
            }
        }
    }

    private fun showSets() {
        adapter = SimpleTextAdapter(this, viewModel.getSets().toMutableList())
        findViewById<ListView>(R.id.valid_sets_list_view).adapter = adapter
        adapter?.notifyDataSetChanged()
    }

    companion object {

        const val FORMAT = "format"

        /**
         * Builds the launch intent with the format that onCreate reads back under FORMAT.
         */
        fun newIntent(context: Context, format: String): Intent {
            val intent = Intent(context, ValidSetsActivity::class.java)
            intent.putExtra(FORMAT, format)

            return intent
        }
    }
}
