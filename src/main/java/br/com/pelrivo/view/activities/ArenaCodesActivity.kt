/*
 * Lists arena codes in a searchable list and copies a tapped code to the clipboard. onCreate
 * builds the view model, inflates the layout, prepares the recycler and registers observers before
 * it shows the progress dialog and calls list(). The codesAdded observer creates the adapter and
 * hides the progress dialog. codesFiltered then replaces the adapter's list, and codesAPIError
 * shows an error dialog. Search text reaches viewModel.filter through onQueryTextChange or through
 * a search intent in onNewIntent.
 */
package br.com.pelrivo.view.activities

import android.app.SearchManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Menu
import android.widget.SearchView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import br.com.pelrivo.R
import br.com.pelrivo.model.firebase.ArenaCode
import br.com.pelrivo.utils.DialogUtils
import br.com.pelrivo.view.activities.base.BaseMenuActivity
import br.com.pelrivo.view.adapters.ArenaCodesAdapter
import br.com.pelrivo.viewModel.ArenaCodesViewModel
import kotlinx.android.synthetic.main.activity_arena_codes.*

class ArenaCodesActivity : BaseMenuActivity(), SearchView.OnQueryTextListener {

    /** Private variables **/

    private lateinit var viewModel: ArenaCodesViewModel

    // This is kept so that a search intent can clear its focus, and it stays null until the
    // options menu is built.
    private var searchView: SearchView? = null
    // This is null until codesAdded first reports true, so filter results that arrive earlier are
    // dropped by the safe calls.
    private var adapter: ArenaCodesAdapter? = null

    /** Override methods **/

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.menu_arena_codes)

        verifyInternetAndLoadView {
            viewModel = ArenaCodesViewModel(baseContext)

            setContentView(R.layout.activity_arena_codes)

            // The observers are registered before list() is called, so the adapter and progress
            // handling are in place when the first result arrives.
            setupRecycler()
            configureObservables()

            setProgressDialogStatus(true)
            viewModel.list()
        }
    }

    override fun onResume() {
        super.onResume()
        logScreenView("ArenaCodes", "ArenaCodesActivity")
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        // This runs on every keystroke, and a null text is passed on as an empty string.
        viewModel.filter(newText ?: "")
        return true
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        // Returning false lets the SearchView perform its default submit, which can deliver an
        // ACTION_SEARCH intent to onNewIntent.
        return false
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        verifyMaintenanceAndLoadMenu {
            val inflater = menuInflater
            inflater.inflate(R.menu.search_menu, menu)

            val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
            val searchView = menu.findItem(R.id.search).actionView as SearchView
            this.searchView = searchView
            searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
            // With the submit button off, only the keyboard action submits, and text changes still
            // flow through onQueryTextChange.
            searchView.isSubmitButtonEnabled = false
            searchView.setOnQueryTextListener(this)
        }
        return true
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent) : Boolean {
        if (Intent.ACTION_SEARCH == intent.action) {
            searchView?.clearFocus()
            // A search intent without a query leaves the current filter unchanged.
            intent.getStringExtra(SearchManager.QUERY)?.also { query ->
                viewModel.filter(query)
            }
            return true
        }
        return false
    }


    /** Private methods **/

    private fun setupRecycler() {
        recyclerView.layoutManager = LinearLayoutManager(this)
        val itemDecoration = DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL)
        val drawable: Drawable? =
            ContextCompat.getDrawable(this, R.drawable.horizontal_divider)
        if (drawable != null) {
            itemDecoration.setDrawable(drawable)
            recyclerView.addItemDecoration(itemDecoration)
        }
    }

    private fun configureObservables() {
        viewModel.codesAdded.observe(this , Observer {
            // Only a true value builds the adapter. A false or null value is ignored, and the
            // progress dialog stays visible.
            if (it == true) {

                // Create Adapter:
                val items = viewModel.codes.toMutableList()
                val listener = object: ArenaCodesAdapter.OnItemClickListener {
                    override fun onItemClick(item: ArenaCode, index: Int) {
                        logCustomEvent("arena_code_selected", mapOf(
                            "name" to item.code,
                            "index" to index.toString()
                        ))

                        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
                        clipboard!!.primaryClip = ClipData.newPlainText(getString(R.string.menu_arena_codes), item.code)

                        Toast.makeText(applicationContext , R.string.arena_code_copied, Toast.LENGTH_SHORT).show()
                    }
                }
                // A new adapter is built each time codesAdded reports true, and it replaces any
                // earlier one.
                adapter = ArenaCodesAdapter(this, items, listener)
                recyclerView.adapter = adapter

                adapter?.notifyDataSetChanged() // Notify
                setProgressDialogStatus(false)
            }
        })
        viewModel.codesFiltered.observe(this, Observer {
            // An empty or null filter result is ignored, so the list keeps showing its previous
            // items.
            if (it != null && it.size > 0) {
                adapter?.updateList(it)
                adapter?.notifyDataSetChanged()
            }
        })
        viewModel.codesAPIError.observe(this , Observer {
            setProgressDialogStatus(false)
            DialogUtils.showOkDialog(this@ArenaCodesActivity,getString(R.string.generic_error_message), getString(R.string.title_ops))
        })
    }


}
