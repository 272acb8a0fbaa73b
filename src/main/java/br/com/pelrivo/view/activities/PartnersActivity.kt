/*
 * Shows a searchable list of partners loaded through PartnersViewModel. onCreate sets up the
 * layout, recycler and observers inside verifyInternetAndLoadView, then shows the progress dialog
 * and asks the view model to list partners. The partnersAdded observer builds the adapter from the
 * view model's partners. Search text reaches viewModel.filter either as it is typed or through an
 * ACTION_SEARCH intent, and the result comes back through partnersFiltered into that same adapter.
 */
package br.com.pelrivo.view.activities

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.webkit.URLUtil
import android.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.pelrivo.R
import br.com.pelrivo.model.firebase.Partner
import br.com.pelrivo.utils.DialogUtils
import br.com.pelrivo.view.activities.base.BaseMenuActivity
import br.com.pelrivo.view.adapters.PartnerAdapter
import br.com.pelrivo.viewModel.PartnersViewModel

class PartnersActivity : BaseMenuActivity(), SearchView.OnQueryTextListener {

    /**
     * Set only when the options menu is inflated, so it is null until then and handleIntent
     * reaches it through a safe call.
     */
    private var searchView: SearchView? = null
    /**
     * Assigned only inside the verifyInternetAndLoadView block; the search callbacks and
     * handleIntent read it and depend on that block having run.
     */
    private lateinit var viewModel: PartnersViewModel
    /**
     * Null until partnersAdded first emits true, so filtered results that arrive before then are
     * dropped by the safe calls.
     */
    private var adapter: PartnerAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.menu_partners)
        verifyInternetAndLoadView {
            viewModel = PartnersViewModel(baseContext)
            setContentView(R.layout.activity_partners)
            setupRecycler()
            configureObservables()
            // The dialog is hidden again by either the partnersAdded observer or the
            // partnersAPIError observer.
            setProgressDialogStatus(true)
            viewModel.list()
        }
    }

    override fun onResume() {
        super.onResume()
        logScreenView("Partners", "PartnersActivity")
    }

    /**
     * Returning false lets the SearchView handle submission itself; a resulting ACTION_SEARCH
     * intent is read in handleIntent.
     */
    override fun onQueryTextSubmit(query: String?): Boolean = false

    /**
     * Null text is treated as an empty string, so clearing the field filters with "".
     */
    override fun onQueryTextChange(newText: String?): Boolean {
        viewModel.filter(newText ?: "")
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        verifyMaintenanceAndLoadMenu {
            menuInflater.inflate(R.menu.search_menu, menu)
            val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
            searchView = (menu.findItem(R.id.search).actionView as SearchView).apply {
                setSearchableInfo(searchManager.getSearchableInfo(componentName))
                setSubmitButtonEnabled(false)
                setOnQueryTextListener(this@PartnersActivity)
            }
        }
        return true
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     * Returns true only for ACTION_SEARCH. Focus is cleared even when the intent has no query, and
     * a missing query leaves the current filter unchanged.
     */
    private fun handleIntent(intent: Intent): Boolean {
        if (Intent.ACTION_SEARCH == intent.action) {
            searchView?.clearFocus()
            intent.getStringExtra(SearchManager.QUERY)?.also { query ->
                viewModel.filter(query)
            }
            return true
        }
        return false
    }

    private fun setupRecycler() {
        findViewById<RecyclerView>(R.id.partners_recycler_view).layoutManager = LinearLayoutManager(this)
        val dividerItemDecoration = DividerItemDecoration(
            findViewById<RecyclerView>(R.id.partners_recycler_view).context,
            DividerItemDecoration.VERTICAL
        )
        // If the divider drawable does not resolve, no decoration is added and the list shows
        // without dividers.
        ContextCompat.getDrawable(this, R.drawable.horizontal_divider)?.let {
            dividerItemDecoration.setDrawable(it)
            findViewById<RecyclerView>(R.id.partners_recycler_view).addItemDecoration(dividerItemDecoration)
        }
    }

    private fun configureObservables() {
        viewModel.partnersAdded.observe(this, Observer {
            it?.let {
                // Only a true value builds the adapter; false or null leave both the list and the
                // progress dialog as they are.
                if (it) {
                    // The adapter receives a new mutable list built from getPartners().
                    adapter = PartnerAdapter(this, viewModel.getPartners().toMutableList(), object : PartnerAdapter.OnItemClickListener {
                        override fun onItemClick(item: Partner, index: Int) {
                            // Partners without a valid websiteUrl ignore clicks and log no event.
                            item.websiteUrl.takeIf { URLUtil.isValidUrl(it) }?.let {
                                logCustomEvent("partner_selected", mapOf("name" to item.name, "index" to index.toString()))
                                startActivity(Intent(Intent.ACTION_VIEW).apply {
                                    data = Uri.parse(item.websiteUrl)
                                })
                            }
                        }
                    })
                    findViewById<RecyclerView>(R.id.partners_recycler_view).adapter = adapter
                    adapter?.notifyDataSetChanged()
                    setProgressDialogStatus(false)
                }
            }
        })
        viewModel.partnersFiltered.observe(this, Observer {
            it?.let {
                // An empty result is ignored, so a query that matches nothing leaves the
                // previously shown partners on screen.
                if (it.size > 0) {
                    adapter?.updateList(it)
                    adapter?.notifyDataSetChanged()
                }
            }
        })
        // Any emission, whatever its value, hides the dialog and shows the same generic error.
        viewModel.partnersAPIError.observe(this, Observer {
            setProgressDialogStatus(false)
            DialogUtils.showOkDialog(this, this.getString(R.string.generic_error_message), this.getString(R.string.title_ops))
        })
    }

}
