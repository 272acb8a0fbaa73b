/*
 * Shows a searchable glossary list. onCreate sets up the view model, recycler and observers, then
 * starts loading. The first result builds the adapter, and tapping an item opens a share chooser
 * with its name and description. Text typed in the search view, or a search intent delivered to
 * onNewIntent, goes to filterGlossaryItems, and the filtered-list observer swaps the adapter's
 * contents. The empty-response and error observers both close the progress dialog and show the
 * same error dialog.
 */
package br.com.pelrivo.view.activities

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.widget.SearchView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.pelrivo.R
import br.com.pelrivo.model.general.ICompetitiveRulesItems
import br.com.pelrivo.model.rest.GlossaryItem
import br.com.pelrivo.utils.DialogUtils
import br.com.pelrivo.view.activities.base.BaseActivity
import br.com.pelrivo.view.adapters.CompetitiveRulesAdapter
import br.com.pelrivo.viewModel.CompetitiveRulesViewModel

class GlossaryItemsActivity : BaseActivity(), SearchView.OnQueryTextListener {

    // ViewModel
    private lateinit var viewModel: CompetitiveRulesViewModel

    // Utils
    private var adapter: CompetitiveRulesAdapter? = null
    /**
     * Kept so handleIntent can clear its focus after a submitted search; it stays null until the
     * menu block has run.
     */
    private var searchView: SearchView? = null

    /**
     * Returning false lets the SearchView carry out its default submit action, which can send an
     * ACTION_SEARCH intent back through onNewIntent; filtering already happens on each text
     * change.
     */
    override fun onQueryTextSubmit(query: String?): Boolean {
        return false
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        // A null text is filtered as "", so clearing the field passes an empty query.
        viewModel.filterGlossaryItems(newText ?: "")
        return true
    }

    /**
     * The menu is only inflated inside the verifyMaintenanceAndLoadMenu block, but true is
     * returned in every case.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        verifyMaintenanceAndLoadMenu {
            menuInflater.inflate(R.menu.search_menu, menu)
            val searchManager: SearchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
            val searchView = menu.findItem(R.id.search).actionView as SearchView
            this.searchView = searchView
            // Links the view to this activity's searchable configuration, so submitted queries
            // come back as ACTION_SEARCH intents.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
            searchView.isSubmitButtonEnabled = false
            searchView.setOnQueryTextListener(this)
        }

        return true
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     * Only ACTION_SEARCH intents are handled, and the returned flag says whether one was;
     * onNewIntent ignores that value.
     */
    private fun handleIntent(intent: Intent): Boolean {
        if (Intent.ACTION_SEARCH == intent.action) {
            searchView?.clearFocus()

            // Obtém a consulta de pesquisa do Intent.
            intent.getStringExtra(SearchManager.QUERY)?.also { query ->
                viewModel.filterGlossaryItems(query)

            }
            return true
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        title = "Glossary"

        // viewModel is assigned only inside this block, and every callback here reads it.
        verifyInternetAndLoadView {
            viewModel = CompetitiveRulesViewModel(baseContext)
            setContentView(R.layout.activity_glossary_items)

            setupBackButton()
            setupRecycler()
            // Observers are attached before loadData, so its result, empty response or error
            // reaches one of them and clears the progress dialog opened just below.
            configureObservables()

            // Requisição de dados
            setProgressDialogStatus(true)
            viewModel.loadData()
        }
    }

    override fun onResume() {
        super.onResume()
        logScreenView("GlossaryItems", "GlossaryItemsActivity")
    }

    private fun setupRecycler() {
        findViewById<RecyclerView>(R.id.glossary_items_recycler_view).layoutManager =
                LinearLayoutManager(this)
    }

    private fun configureObservables() {
        // Captured because inside the anonymous listener object, this refers to the listener and
        // not the activity.
        val activity = this

        // Glossary items
        viewModel.result.observe(this, Observer {
            // The emitted value is ignored and the list is read from the view model instead; a
            // null list skips adapter setup but still hides the progress dialog.
            val items = viewModel.getGlossaryItems()

            if (items != null) {
                // Each result emission builds a new adapter over a mutable copy of the items.
                adapter = CompetitiveRulesAdapter(
                    activity,
                    items.toMutableList(),
                    object : CompetitiveRulesAdapter.CompetitiveRulesAdapterListener {
                        override fun onItemClick(item: ICompetitiveRulesItems) {
                            // The cast holds only while every item given to the adapter is a
                            // GlossaryItem; any other type throws ClassCastException.
                            val glossaryItem = item as GlossaryItem

                            val sendIntent = Intent()
                            sendIntent.action = Intent.ACTION_SEND
                            sendIntent.putExtra(
                                Intent.EXTRA_TEXT,
                                glossaryItem.name + "\n\n" + glossaryItem.description
                            )
                            sendIntent.type = "text/plain"

                            val shareIntent = Intent.createChooser(
                                sendIntent,
                                activity.getString(R.string.share_title)
                            )
                            startActivity(shareIntent)
                        }
                    }
                )

                findViewById<RecyclerView>(R.id.glossary_items_recycler_view).adapter = adapter
                adapter?.notifyDataSetChanged()
            }
            setProgressDialogStatus(false)
        })

        viewModel.filteredGlossaryItems.observe(this, Observer {
            if (it != null) {
                // Filter results replace the adapter's list; if no result has arrived yet, adapter
                // is null and the update is dropped.
                adapter?.updateList(it)
                adapter?.notifyDataSetChanged()
            }
        })

        // No URL and nothing cached: the same dialog as a failed download.
        viewModel.apiEmptyResponse.observe(this) {
            setProgressDialogStatus(false)
            DialogUtils.showOkDialog(this, getString(R.string.generic_error_message), getString(R.string.title_ops))
        }
        // API Error
        viewModel.apiError.observe(this, Observer {
            setProgressDialogStatus(false)
            DialogUtils.showOkDialog(
                this,
                getString(R.string.generic_error_message),
                getString(R.string.title_ops)
            )
        })
    }
}
