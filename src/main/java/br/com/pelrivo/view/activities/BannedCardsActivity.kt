/*
 * Lists the banned cards of one format and lets the user narrow the list by search text or open a
 * card's details. The format comes from the FORMAT extra set by newIntent and is passed to
 * BannedCardsViewModel. The view model signals cardsAdded after a full load and cardsFiltered
 * after a filter, and each signal rebuilds the list adapter from the matching card list. Search
 * text reaches the view model live through onQueryTextChange, or as an ACTION_SEARCH intent
 * handled both at creation and in onNewIntent.
 */
package br.com.pelrivo.view.activities

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.Menu
import android.view.View
import android.widget.ListView
import android.widget.SearchView
import android.widget.TextView
import androidx.lifecycle.Observer
import br.com.pelrivo.R
import br.com.pelrivo.view.activities.base.BaseActivity
import br.com.pelrivo.view.adapters.SimpleTextAdapter
import br.com.pelrivo.viewModel.BannedCardsViewModel

class BannedCardsActivity : BaseActivity(), SearchView.OnQueryTextListener {

    private lateinit var viewModel: BannedCardsViewModel
    private var lastClickTime: Long = 0
    private var adapter: SimpleTextAdapter? = null
    private var searchView: SearchView? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.menu_banned_cards)
        verifyInternetAndLoadView {
            setContentView(R.layout.activity_banned_cards)
            setupBackButton()
            // A missing FORMAT extra falls back to an empty string rather than null.
            val format = intent.extras?.getString(FORMAT) ?: ""
            viewModel = BannedCardsViewModel(this.baseContext, format)

            configureOnclick()
            configureObservables()

            // A launch that is itself a search only filters and skips the full list() load; any
            // other intent loads the whole list.
            if(!handleIntent(intent)) {
                viewModel.list()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        logScreenView("BannedCards", "BannedCardsActivity")
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        // Returning false leaves the submit to the SearchView's default handling, since filtering
        // already happens on each text change.
        return false
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        if (newText != null) {
            viewModel.filter(newText)
        }
        // True marks the change as handled; a null text leaves the current filter unchanged.
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        verifyMaintenanceAndLoadMenu {
            menuInflater.inflate(R.menu.search_menu, menu)
            val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
            val searchItem = menu.findItem(R.id.search)
            val searchView = searchItem.actionView as SearchView
            this.searchView = searchView
            searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
            searchView.isSubmitButtonEnabled = false
            searchView.setOnQueryTextListener(this)
        }
        // The menu is reported as created whatever the maintenance check does with the block
        // above.
        return true
    }

    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Search intents delivered to an already running instance filter its list; the Boolean
        // result is not needed here.
        handleIntent(intent)
    }

    /**
     * Returns true for every ACTION_SEARCH intent, even one without a query extra, so onCreate
     * knows not to load the full list.
     */
    private fun handleIntent(intent: Intent): Boolean {
        if (Intent.ACTION_SEARCH == intent.action) {
            searchView?.clearFocus()
            val query = intent.getStringExtra(SearchManager.QUERY)
            if(query != null) {
                viewModel.filter(query)
            }
            return true
        }
        return false
    }

    private fun configureOnclick() {
        findViewById<ListView>(R.id.banned_cards_list_view).setOnItemClickListener { _, _, position, _ ->
            if (SystemClock.elapsedRealtime() - lastClickTime > 1000) {
                val card = viewModel.getCard(position)
                val extras = intent.extras
                val format = extras?.getString(FORMAT) ?: ""
                // The event records the list position as text, the format (empty if none was
                // passed) and the card name.
                logCustomEvent("card_selected", mapOf("index" to position.toString(), "format" to format, "name" to card.name))
                startActivity(CardDetailActivity.newIntent(this, card.name))
            }
            lastClickTime = SystemClock.elapsedRealtime()
        }
    }

    private fun configureObservables() {
        viewModel.cardsAdded.observe(this, Observer { success ->
            if (success == true) {
                showCards()
            }
        })

        viewModel.cardsFiltered.observe(this, Observer { success ->
            if (success == true) {
                // Each filter result gets a fresh adapter over a copy of the filtered cards
                // instead of updating the old adapter.
                adapter = SimpleTextAdapter(this, viewModel.getFilteredCards().toMutableList())
                findViewById<ListView>(R.id.banned_cards_list_view).adapter = adapter
                adapter?.notifyDataSetChanged()
            }
        })
    }

    private fun showCards() {
        val bannedCmds = viewModel.hasBannedCommanderInList()
        // The note appears only while the loaded list contains a banned commander; GONE makes it
        // take no space otherwise.
        findViewById<TextView>(R.id.cmdOnlyTextView).visibility = if (bannedCmds) View.VISIBLE else View.GONE
        adapter = SimpleTextAdapter(this, viewModel.getCards().toMutableList())
        findViewById<ListView>(R.id.banned_cards_list_view).adapter = adapter
        adapter?.notifyDataSetChanged()
    }

    companion object {
        const val FORMAT = "format"

        fun newIntent(context: Context, format: String): Intent {
            val intent = Intent(context, BannedCardsActivity::class.java)
            intent.putExtra(FORMAT, format)
            return intent
        }
    }
}
