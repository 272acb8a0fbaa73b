/*
 * Lists the stores in a RecyclerView and narrows the list from a search field in the action bar.
 * onCreate builds the view model, layout, list and observers, shows the progress dialog and calls
 * viewModel.list(). When storesAdded emits true, a new StoreAdapter is built and attached. Later
 * storesFiltered results are pushed into that adapter. Both typed search text and ACTION_SEARCH
 * intents go to viewModel.filter. Tapping a store that has a websiteURL logs the choice and opens
 * the site in a browser.
 */
package br.com.pelrivo.view.activities

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.pelrivo.R
import br.com.pelrivo.model.firebase.Store
import br.com.pelrivo.utils.DialogUtils
import br.com.pelrivo.view.activities.base.BaseMenuActivity
import br.com.pelrivo.view.adapters.StoreAdapter
import br.com.pelrivo.viewModel.StoresViewModel

class StoresActivity : BaseMenuActivity(), SearchView.OnQueryTextListener {
    /**
     * Null until the first successful storesAdded, so filter results that arrive earlier are
     * dropped by the safe calls.
     */
    private var adapter: StoreAdapter? = null
    private var searchView: SearchView? = null
    /**
     * Assigned inside the verifyInternetAndLoadView block; filter calls from search events depend
     * on that block having run.
     */
    private lateinit var viewModel: StoresViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.title = getString(R.string.menu_stores)


        verifyInternetAndLoadView {
            viewModel = StoresViewModel(baseContext)

            setContentView(R.layout.activity_stores)

            setupRecycler()
            configureObservables()

            setProgressDialogStatus(true)
            viewModel.list()
        }
    }

    override fun onResume() {
        super.onResume()

        logScreenView("Stores", "StoresActivity")
    }

    /**
     * true is returned whatever verifyMaintenanceAndLoadMenu does, so the menu is shown with
     * whatever was inflated into it.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        verifyMaintenanceAndLoadMenu {

            menuInflater.inflate(R.menu.search_menu, menu)

            // Associate searchable configuration with the SearchView
            val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
            (menu.findItem(R.id.search).actionView as SearchView).apply {

                // getSearchableInfo gives null when no searchable configuration is declared for
                // this activity.
                setSearchableInfo(searchManager.getSearchableInfo(componentName))
                isSubmitButtonEnabled = false
                setOnQueryTextListener(this@StoresActivity)
            }

        }
        return true
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     * For a search intent the query extra goes to filter; a missing extra skips filtering but the
     * method still returns true.
     */
    private fun handleIntent(intent: Intent): Boolean {
        if (Intent.ACTION_SEARCH == intent.action) {
            searchView?.clearFocus()
            intent.getStringExtra(SearchManager.QUERY)?.also { query ->
                this.viewModel.filter(query)
            }

            return true
        }

        return false
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        // Returning false leaves submit to SearchView's default action; filtering already happens
        // on every keystroke in onQueryTextChange.
        return false
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        // A null text becomes "", so clearing the field filters with an empty query.
        this.viewModel.filter(newText ?: "")
        return true
    }

    private fun setupRecycler() {
        val context = this

        findViewById<RecyclerView>(R.id.stores_recycler_view).also {

            it.layoutManager = LinearLayoutManager(context)
            val decoration =
                DividerItemDecoration(it.context, DividerItemDecoration.VERTICAL)

            // The divider is added only if the drawable resolves; otherwise the list has no
            // divider.
            ContextCompat.getDrawable(context, R.drawable.horizontal_divider)?.let { drawable ->
                decoration.setDrawable(drawable)
                it.addItemDecoration(decoration)
            }
        }
    }

    private fun configureObservables() {
        this.viewModel.storesAdded.observe(this) { success ->
            if (success == true) {

                // Each true emission builds a fresh adapter that replaces the previous one.
                // toMutableList gives it its own list, so its updates leave the view model's list
                // unchanged.
                this.adapter = StoreAdapter(
                    context = this,
                    dataSource = this.viewModel.getStores().toMutableList(),
                    listener = object : StoreAdapter.OnItemClickListener {
                        override fun onItemClick(item: Store, position: Int) {
                            // A store without websiteURL ignores the tap and logs nothing.
                            item.websiteURL?.let {
                                // The position is logged as text, e.g. the third row is sent as
                                // "2".
                                logCustomEvent(
                                    "store_selected", mapOf(
                                        "name" to item.name,
                                        "index" to position.toString()
                                    )
                                )
                                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(it))
                                startActivity(browserIntent)
                            }
                        }
                    }
                )

                findViewById<RecyclerView>(R.id.stores_recycler_view).also {
                    it.adapter = this.adapter
                }

                this.adapter?.notifyDataSetChanged()

                setProgressDialogStatus(false)
            }
        }

        // Null emissions are ignored; a non-null list replaces the adapter's contents and the
        // whole list is redrawn.
        this.viewModel.storesFiltered.observe(this) { stores ->
            if (stores != null) {
                this.adapter?.updateList(stores)
                this.adapter?.notifyDataSetChanged()
            }
        }

        // Any error emission hides the progress dialog and shows the generic message, ignoring the
        // emitted value.
        this.viewModel.storesAPIError.observe(this) { _ ->
            setProgressDialogStatus(false)

            DialogUtils.showOkDialog(
                this,
                getString(R.string.generic_error_message),
                getString(R.string.title_ops)
            )
        }
    }

}
