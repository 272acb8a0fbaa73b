/*
 * Shows the stores where the card passed in the launching intent can be bought, loaded through
 * StoresPurchaseViewModel, and lets the user filter the list and open a store. onCreate reads the
 * card for the title, then builds the view model, layout, recycler and observers before calling
 * list(). The view model answers through three LiveData values: storesAdded builds the adapter,
 * storesFiltered swaps its items, and storesAPIError hides the progress and shows a dialog. Text
 * typed in the menu's SearchView goes to viewModel.filter on each change. Tapping a store joins
 * the store's base URL with the card name and opens it with ACTION_VIEW.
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
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.pelrivo.R
import br.com.pelrivo.model.firebase.StoresPurchase
import br.com.pelrivo.model.rest.Card
import br.com.pelrivo.utils.DialogUtils
import br.com.pelrivo.view.activities.base.BaseActivity
import br.com.pelrivo.view.adapters.StorePurchaseAdapter
import br.com.pelrivo.viewModel.StoresPurchaseViewModel

import com.google.firebase.crashlytics.FirebaseCrashlytics

class StoresPurchaseActivity : BaseActivity(), SearchView.OnQueryTextListener {

    /**
     * Stays null until storesAdded first emits true, so filter results arriving earlier are
     * dropped by the safe calls below.
     */
    private var adapter: StorePurchaseAdapter? = null

    private var searchView: SearchView? = null

    companion object {
        const val CARD_OBJECT = "cardObject"

        /**
         * Stores the card under CARD_OBJECT, the key that onCreate and the click handler read back
         * with getParcelable.
         */
        fun newIntent(context: Context, card: Card): Intent {
            val intent = Intent(context, StoresPurchaseActivity::class.java)
            intent.putExtra(CARD_OBJECT, card)
            return intent
        }
    }

    private lateinit var viewModel: StoresPurchaseViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra gives a null card, and the title is then set to null.
        val cardObject = intent.extras?.getParcelable<Card>(CARD_OBJECT)
        title = cardObject?.name
        // The order is needed: setContentView must run before setupRecycler looks up
        // recycler_view, and the view model must exist before configureObservables and list(). The
        // progress shown here is hidden by storesAdded true or by storesAPIError.
        verifyInternetAndLoadView {
            viewModel = StoresPurchaseViewModel(baseContext)
            setupCloseButton()
            setContentView(R.layout.activity_stores_purchase)
            setupRecycler()
            configureObservables()
            setProgressDialogStatus(true)
            viewModel.list()
        }
    }

    override fun onResume() {
        super.onResume()

        logScreenView("StoresPurchase", "StoresPurchaseActivity")
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        // A null query becomes an empty string through orEmpty, so clearing the search box still
        // reaches filter.
        viewModel.filter(newText.orEmpty())
        return true
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        // Returning false leaves the submit to the SearchView's default handling, while filtering
        // already happens on each text change.
        return false
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The search menu is inflated only inside verifyMaintenanceAndLoadMenu, but true is
        // returned either way so the menu is still shown.
        verifyMaintenanceAndLoadMenu {
            val inflater = menuInflater
            inflater.inflate(R.menu.search_menu, menu)
            val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
            val searchView = menu.findItem(R.id.search).actionView as SearchView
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
     * For ACTION_SEARCH it drops focus and filters by the QUERY extra, skipping the filter when
     * that extra is absent; any other action returns false and does nothing.
     */
    private fun handleIntent(intent: Intent): Boolean {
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

    private fun setupRecycler() {
        // The divider is added only when the horizontal_divider drawable resolves; otherwise the
        // list shows without separators.
        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(this)
        val dividerItemDecoration = DividerItemDecoration(findViewById<RecyclerView>(R.id.recycler_view).context, DividerItemDecoration.VERTICAL)
        ContextCompat.getDrawable(this, R.drawable.horizontal_divider)?.let {
            dividerItemDecoration.setDrawable(it)
            findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(dividerItemDecoration)
        }
    }

    private fun configureObservables() {
        viewModel.storesAdded.observe(this, Observer {
            // The adapter is rebuilt only when the flag is true, from a new mutable copy of the
            // stores.
            if (it == true) {
                adapter =
                    viewModel.getStores().toMutableList().let { stores ->
                        StorePurchaseAdapter(this, stores, object : StorePurchaseAdapter.OnItemClickListener {
                            override fun onItemClick(item: StoresPurchase, index: Int) {
                                item.url?.let {
                                    // Lowercased so the match below ignores case, e.g. "TCGPlayer"
                                    // selects the "tcgplayer" branch.
                                    val store = item.store.toLowerCase()
                                    // Each store takes the card name appended to its search URL, with its own space encoding
                                    val url = when(store) {
                                        "starcitygames" -> {
                                            // For a card named "Lightning Bolt" this yields the
                                            // store URL followed by "Lightning%20Bolt", while the
                                            // "+" stores get "Lightning+Bolt".
                                            item.url + intent.extras?.getParcelable<Card>(CARD_OBJECT)?.name?.replace(" ", "%20")
                                        }
                                        "tcgplayer" -> {
                                            item.url + intent.extras?.getParcelable<Card>(CARD_OBJECT)?.name?.replace(" ", "%20")
                                        }
                                        "channelfireball" -> {
                                            item.url + intent.extras?.getParcelable<Card>(CARD_OBJECT)?.name?.replace(" ", "+")
                                        }
                                        "myp" -> {
                                            item.url + intent.extras?.getParcelable<Card>(CARD_OBJECT)?.name?.replace(" ", "+")
                                        }
                                        "cardkingdom" -> {
                                            item.url + intent.extras?.getParcelable<Card>(CARD_OBJECT)?.name?.replace(" ", "+")
                                        }
                                        "ligamagic" -> {
                                            item.url + intent.extras?.getParcelable<Card>(CARD_OBJECT)?.name?.replace(" ", "%20")
                                        }
                                        else -> {
                                            ""
                                        }
                                    }

                                    // Logged before the link is opened, with the tapped position
                                    // and lowercased store name, whether or not the launch works.
                                    logCustomEvent(
                                        "store_selected",
                                        parameters = mapOf("index" to index.toString(), "name" to store)
                                    )

                                    // This local intent shadows the activity's own intent, which
                                    // is why the card name is read from intent.extras before this
                                    // line.
                                    val intent = Intent(Intent.ACTION_VIEW)
                                    intent.data = Uri.parse(url)
                                    // resolveActivity checks that some app can handle the view
                                    // intent; when none can, the user sees the generic error and a
                                    // non-fatal exception is recorded.
                                    if (intent.resolveActivity(packageManager) != null) {
                                        startActivityForResult(intent, 0)
                                    } else {
                                        DialogUtils.showOkDialog(
                                            this@StoresPurchaseActivity,
                                            getString(R.string.generic_error_message),
                                            getString(R.string.title_ops)
                                        )
                                        FirebaseCrashlytics.getInstance()
                                            .recordException(Throwable("StoresPurchaseActivity: Unable to start activity"))
                                    }
                                }
                            }
                        })
                    }
                // Each true emission installs a new adapter from the full store list, replacing
                // any earlier adapter and its filtered items.
                findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
                adapter?.notifyDataSetChanged()
                setProgressDialogStatus(false)
            }
        })
        viewModel.storesFiltered.observe(this, Observer {
            // A null filter result leaves the current list on screen; an empty one empties it.
            if (it != null) {
                // updateList replaces the adapter's items, and notifyDataSetChanged then redraws
                // all rows.
                adapter?.updateList(it)
                adapter?.notifyDataSetChanged()
            }
        })

        viewModel.storesAPIError.observe(this, Observer {
            // Each error hides the progress and shows the same generic dialog; the emitted value
            // is not inspected.
            setProgressDialogStatus(false)
            DialogUtils.showOkDialog(
                this,
                getString(R.string.generic_error_message),
                getString(R.string.title_ops)
            )
        })
    }

}
