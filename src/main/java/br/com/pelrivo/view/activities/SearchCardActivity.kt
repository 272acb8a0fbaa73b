/*
 * Shows a scrollable list of cards that starts with random cards and switches to search results
 * when a search intent arrives, fetching further pages as the user nears the end of the list. All
 * data comes from CardsViewModel through LiveData observers registered in configureObservables,
 * which swap or update the CardAdapter, hide the progress dialog and release the loading flag. The
 * SearchView in the options menu submits queries back to this activity as ACTION_SEARCH intents,
 * and onCreate or onNewIntent route them through handleIntent. Setup order matters: the view model
 * and layout must exist before the recycler, adapter and observers are configured.
 */
package br.com.pelrivo.view.activities

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.SearchView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.pelrivo.R
import br.com.pelrivo.model.general.configurations.UserConfiguration
import br.com.pelrivo.model.rest.Card
import br.com.pelrivo.utils.DialogUtils
import br.com.pelrivo.utils.NetworkUtils
import br.com.pelrivo.utils.UserPreferencesUtils
import br.com.pelrivo.view.activities.base.BaseMenuActivity
import br.com.pelrivo.view.adapters.CardAdapter
import br.com.pelrivo.viewModel.CardsViewModel

class SearchCardActivity : BaseMenuActivity() {

    /**
     * Assigned only inside the verifyInternetAndLoadView block, while the SearchView close
     * listener, handleIntent and the observers all read it, so they rely on that block having run.
     */
    private lateinit var viewModel: CardsViewModel
    private var adapter: CardAdapter? = null
    private var searchView: SearchView? = null
    /**
     * Set true when a pagination request starts and back to false when randomListUpdated or
     * resultSearch delivers, so scrolling fires at most one page request at a time.
     */
    private var loading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.title = getString(R.string.search_title)

        verifyInternetAndLoadView {
            viewModel = CardsViewModel(baseContext)
            setContentView(R.layout.activity_search_card)

            setupRecycler()
            configureAdapter()
            configureObservables()
            this.setProgressDialogStatus(true)
            // A search intent that launched the activity runs that search, and any other intent
            // falls back to random cards. The progress dialog shown just before is hidden by
            // whichever observer delivers first.
            if (!handleIntent(intent)) viewModel.loadRandomCards()
        }
    }

    override fun onResume() {
        super.onResume()
        logScreenView("SearchCard", "SearchCardActivity")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        this.setProgressDialogStatus(true)
        // The Boolean result is ignored here, so a non-search intent does not trigger loading
        // random cards.
        handleIntent(intent)
    }

    /**
     * Always returns true so the menu is displayed; items are inflated only when the maintenance
     * check runs its block and NetworkUtils reports a connection.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        verifyMaintenanceAndLoadMenu {
            if (NetworkUtils.isConnected(this)) {
                menuInflater.inflate(R.menu.search_card_menu, menu)

                val userPreferencesUtils = UserPreferencesUtils(applicationContext)

                var showSettingsButton = userPreferencesUtils
                    .getBoolean(UserConfiguration.SHOW_SEARCH_LANGUAGE.value);

                val item = menu.findItem(R.id.search_cards_settings)
                if (item != null) {
                    // The settings entry, which opens language selection, is visible only when the
                    // SHOW_SEARCH_LANGUAGE preference is true.
                    item.isVisible = showSettingsButton
                }

                val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
                searchView = (menu.findItem(R.id.search_cards).actionView as SearchView).apply {
                    isSubmitButtonEnabled = true
                    // Linking this component's searchable info makes submitted queries arrive as
                    // ACTION_SEARCH intents.
                    setSearchableInfo(searchManager.getSearchableInfo(componentName))

                    setOnCloseListener {
                        viewModel.clearResultSearch()
                        viewModel.showCachedRandomCards()
                        // Returning false lets the SearchView carry out its own close handling
                        // after the list is reset to the cached random cards.
                        false
                    }
                    clearFocus()
                }
            }
        }

        return true
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.search_cards_settings -> {
                val intent = Intent(this, SearchLanguageSelectionActivity::class.java).apply {}
                startActivity(intent)
            }
        }

        // The settings case does not consume the event, so every item still reaches the base class
        // handler.
        return super.onOptionsItemSelected(item)
    }


    private fun handleIntent(intent: Intent) : Boolean {
        // Returns true for any search intent, even one with no QUERY extra, so onCreate then skips
        // loading random cards.
        if (Intent.ACTION_SEARCH == intent.action) {
            // Lê a consulta diretamente do Intent
            searchView?.clearFocus()
            intent.getStringExtra(SearchManager.QUERY)?.let {
                viewModel.searchCards(it)
            }
            return true
        }
        return false
    }

    private fun setupRecycler() {
        findViewById<RecyclerView>(R.id.cards_recycler_view).layoutManager = LinearLayoutManager(this)

        val dividerItemDecoration = DividerItemDecoration(
            this@SearchCardActivity.findViewById<RecyclerView>(R.id.cards_recycler_view).context,
            DividerItemDecoration.VERTICAL
        )
        val horizontalDividerDrawable = ContextCompat.getDrawable(this, R.drawable.horizontal_divider)

        // The divider is added only when the drawable resolves; otherwise the list has no divider
        // decoration.
        horizontalDividerDrawable?.let {
            dividerItemDecoration.setDrawable(it)
            this@SearchCardActivity.findViewById<RecyclerView>(R.id.cards_recycler_view).addItemDecoration(dividerItemDecoration)
        }
    }

    private fun configureAdapter() {
        // Starts with an empty list so the RecyclerView has an adapter before any data arrives.
        adapter = CardAdapter(this, mutableListOf(), object : CardAdapter.OnItemClickListener {
            override fun onItemClick(card: Card, index: Int) {
                logCustomEvent("card_selected", mapOf("index" to index.toString(), "name" to card.name))
                openCardDetailActivity(card)
            }
        })

        this@SearchCardActivity.findViewById<RecyclerView>(R.id.cards_recycler_view).adapter = adapter
        adapter?.notifyDataSetChanged()
    }

    internal fun openCardDetailActivity(card: Card) {
        // Cards whose nameByLayout is empty are not opened.
        if (card.nameByLayout() != "") {
            val newIntent = CardDetailActivity.newIntent(this, card.nameByLayout())
            startActivity(newIntent)
        }
    }

    private fun configureObservables() {
        val owner = this@SearchCardActivity

        viewModel.randomListFilled.observe(owner) { if (it != null) {
            // A filled random list replaces the whole adapter rather than updating the existing
            // one.
            adapter = CardAdapter(this, it.toMutableList(), object : CardAdapter.OnItemClickListener {
                override fun onItemClick(card: Card, index: Int) {
                    logCustomEvent("card_selected", mapOf("index" to index.toString(), "name" to card.name))
                    openCardDetailActivity(card)
                }
            })

            this@SearchCardActivity.findViewById<RecyclerView>(R.id.cards_recycler_view).adapter = adapter
            adapter?.notifyDataSetChanged()

            this.setProgressDialogStatus(false)
        } }

        viewModel.randomListUpdated.observe(owner) { if (it != null) {
            this.adapter?.updateList(it)
            loading = false
        } }

        viewModel.resultSearch.observe(owner) {
            // A null or empty result shows the no-results alert and keeps the current list.
            if (it.isNullOrEmpty()) {
                showNoResultsAlert()
            } else {
                this.adapter?.updateList(it)
                this.adapter?.notifyDataSetChanged()
            }
            loading = false

            this.setProgressDialogStatus(false)
        }

        viewModel.apiEmptyResponse.observe(owner) {
            this.setProgressDialogStatus(false)
            showNoResultsAlert()
        }

        viewModel.apiError.observe(owner) {
            this.setProgressDialogStatus(false)
            DialogUtils.showOkDialog(this, getString(R.string.generic_error_message), getString(R.string.title_ops))
        }

        this@SearchCardActivity.findViewById<RecyclerView>(R.id.cards_recycler_view).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val lm = recyclerView.layoutManager as LinearLayoutManager? ?: return
                // Chooses which source to page, random cards or the active search, as reported by
                // the view model.
                if (!viewModel.isShowingResultSearch()) {
                    // Fetches the next page once the last visible item is within five of the end.
                    // With 20 items, last visible position 15 gives 20 <= 20 and triggers a load,
                    // while position 14 does not.
                    if (!loading && lm.itemCount <= lm.findLastVisibleItemPosition() + 5) {
                        loading = true
                        viewModel.loadMoreRandomCards()
                        logCustomEvent("pagination")
                    }
                } else {
                    if (!loading && lm.itemCount <= lm.findLastVisibleItemPosition() + 5) {
                        loading = true
                        viewModel.searchCardsPagination()
                        logCustomEvent("pagination")
                    }
                }
            }
        })
    }

    private fun showNoResultsAlert () {
        var message = getString(R.string.message_no_results_for_search)
        val userPreferencesUtils = UserPreferencesUtils(applicationContext)
        val currentSearchLanguage = userPreferencesUtils.getString(UserConfiguration.CURRENT_SEARCH_LANGUAGE.value)

        // Any stored language other than "en" gets an extra hint suggesting an English search.
        if (currentSearchLanguage != "en") {
            message += " \n\n " + getString(R.string.search_in_english)
        }

        DialogUtils.showOkDialog(this, message, getString(R.string.title_ops))
    }
}
