/*
 * Shows a searchable list of card price spikes from MTGStocksViewModel in a RecyclerView, with
 * switches for currency, sort order and foil cards. Once the view is loaded, onCreate wires up the
 * list, the LiveData observers and the switch listeners, then starts the view model's load. The
 * first usable result builds the SpikeAdapter and hides the progress dialog. Query text, whether
 * typed or delivered by a search intent, goes to viewModel.filter together with the foil switch
 * state and the order from getOrder. The filtered list comes back through resultSearch into the
 * adapter, while the switches act on the adapter directly and log an analytics event.
 */
package br.com.pelrivo.view.activities

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.widget.ImageView
import android.widget.SearchView
import android.widget.Switch

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.pelrivo.R
import br.com.pelrivo.model.rest.MTGStockCard
import br.com.pelrivo.utils.DialogUtils
import br.com.pelrivo.view.activities.base.BaseMenuActivity
import br.com.pelrivo.view.adapters.SpikeAdapter
import br.com.pelrivo.viewModel.MTGStocksViewModel

class SpikesActivity : BaseMenuActivity(), SearchView.OnQueryTextListener {

    /**
     * Null until the first result with average.normal arrives; switch and search updates reach it
     * through safe calls, so before then they change nothing.
     */
    private var adapter: SpikeAdapter? = null
    private lateinit var viewModel: MTGStocksViewModel
    /**
     * Set when the options menu is built; handleIntent uses it only to drop focus after a search
     * intent.
     */
    private var searchView: SearchView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.menu_spikes)

        // setContentView must come before setupRecycler and configureListeners because both look
        // up views by id in the loaded layout.
        verifyInternetAndLoadView {
            viewModel = MTGStocksViewModel(baseContext)
            setContentView(R.layout.activity_spikes)

            this.setupRecycler()
            this.configureObservables()
            this.configureListeners()

            setProgressDialogStatus(true)
            this.viewModel.load()
        }
    }

    override fun onResume() {
        super.onResume()
        logScreenView("Spikes", "SpikesActivity")
    }

    /**
     * Returning false leaves the submit to the SearchView, which, with the searchable info set in
     * onCreateOptionsMenu, can deliver an ACTION_SEARCH intent that reaches onNewIntent.
     */
    override fun onQueryTextSubmit(query: String?): Boolean {
        return false
    }

    /**
     * Filters on every keystroke; a null text becomes an empty query, and returning true marks the
     * change as handled.
     */
    override fun onQueryTextChange(newText: String?): Boolean {
        viewModel.filter(newText.orEmpty(), findViewById<Switch>(R.id.foilSwitch).isChecked, getOrder())
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The menu and SearchView are set up only inside this block, yet the method returns true
        // in every case.
        verifyMaintenanceAndLoadMenu {
            // Inflate the menu; this adds items to the action bar if it is present.
            menuInflater.inflate(R.menu.search_menu, menu)

            // Associate searchable configuration with the SearchView
            val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager

            // The reference stays null until this block runs, so handleIntent's clearFocus is
            // skipped before then.
            searchView = menu.findItem(R.id.search).actionView as SearchView

            searchView?.setSearchableInfo(
                searchManager.getSearchableInfo(componentName)
            )

            searchView?.isSubmitButtonEnabled = false
            searchView?.setOnQueryTextListener(this)
        }
        return true
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     * Returns true for any ACTION_SEARCH intent, even one with no query, in which case nothing is
     * filtered; other actions return false and have no effect.
     */
    private fun handleIntent(intent: Intent): Boolean {
        if (Intent.ACTION_SEARCH == intent.action) {
            searchView?.clearFocus()
            intent.getStringExtra(SearchManager.QUERY)?.also {
                viewModel.filter(
                    it,
                    findViewById<Switch>(R.id.foilSwitch).isChecked,
                    getOrder()
                )
            }
            return true
        }
        return false
    }

    private fun setupRecycler() {
        findViewById<RecyclerView>(R.id.spikes_recycler_view).layoutManager = LinearLayoutManager(this)

        val dividerItemDecoration = DividerItemDecoration(
            findViewById<RecyclerView>(R.id.spikes_recycler_view).context,
            DividerItemDecoration.VERTICAL
        )
        val drawable =
            ContextCompat.getDrawable(
                this,
                R.drawable.horizontal_divider
            )
        // The divider is added only when the drawable resolves, so a missing resource leaves the
        // list without separators rather than failing.
        if (drawable != null) {
            dividerItemDecoration.setDrawable(drawable)
            findViewById<RecyclerView>(R.id.spikes_recycler_view).addItemDecoration(dividerItemDecoration)
        }
    }

    private fun configureListeners() {
        // Checked means US dollars and unchecked means reais; the label is updated and the adapter
        // receives the new state as a boolean.
        findViewById<Switch>(R.id.currencySwitch).setOnClickListener {
            if (findViewById<Switch>(R.id.currencySwitch).isChecked) {
                logCustomEvent("change_currency", mapOf("value" to "USD"))
                findViewById<Switch>(R.id.currencySwitch).text = "\$: U$ "
            } else {
                logCustomEvent("change_currency", mapOf("value" to "BRL"))
                findViewById<Switch>(R.id.currencySwitch).text = "\$: R$ "
            }

            this.adapter?.updateCurrency(findViewById<Switch>(R.id.currencySwitch).isChecked)
        }

        findViewById<Switch>(R.id.orderSwitch).setOnClickListener {
            // Checked maps to MTGStocksOrder.UP with the up arrow, unchecked to DOWN with the down
            // arrow; only the adapter is reordered, and the view model is not queried again.
            if (findViewById<Switch>(R.id.orderSwitch).isChecked) {
                logCustomEvent("change_order", mapOf("value" to "descending"))
                findViewById<ImageView>(R.id.orderImageView).setImageDrawable(
                    this@SpikesActivity.getDrawable(
                        R.drawable.ic_price_up
                    )
                )
                this.adapter?.updateOrder(MTGStocksViewModel.MTGStocksOrder.UP)
            } else {
                logCustomEvent("change_order", mapOf("value" to "ascending"))
                findViewById<ImageView>(R.id.orderImageView).setImageDrawable(
                    this@SpikesActivity.getDrawable(
                        R.drawable.ic_price_down
                    )
                )
                this.adapter?.updateOrder(MTGStocksViewModel.MTGStocksOrder.DOWN)
            }
        }

        // Replaces the adapter's list with the view model's foil or normal cards, sorted by the
        // order the order switch shows.
        findViewById<Switch>(R.id.foilSwitch).setOnClickListener {
            val order =
                if (findViewById<Switch>(R.id.orderSwitch).isChecked) MTGStocksViewModel.MTGStocksOrder.UP else MTGStocksViewModel.MTGStocksOrder.DOWN
            if (findViewById<Switch>(R.id.foilSwitch).isChecked) {
                logCustomEvent("change_foil", mapOf("value" to "true"))
                this.adapter?.updateList(this.viewModel.getFoilCards(order))
            } else {
                logCustomEvent("change_foil", mapOf("value" to "false"))
                this.adapter?.updateList(this.viewModel.getNormalCards(order))
            }
        }
    }

    private fun configureObservables() {
        this.viewModel.result.observe(this) {
            // The adapter is built only once average.normal is non-null; each such result replaces
            // the previous adapter and starts from the normal cards sorted UP.
            it.average?.normal?.let {
                adapter = SpikeAdapter(
                    this,
                    true,
                    this.viewModel.getNormalCards(MTGStocksViewModel.MTGStocksOrder.UP).toMutableList(),
                    object : SpikeAdapter.OnItemClickListener {
                        override fun onItemClick(item: MTGStockCard, position: Int) {
                            // Rows with an empty card name are ignored, so no detail screen opens
                            // for them.
                            if (item.cardName != "") {
                                logCustomEvent("card_selected", mapOf("name" to item.cardName, "index" to position.toString()))
                                val intent =
                                    CardDetailActivity.newIntent(
                                        this@SpikesActivity,
                                        item.cardName
                                    )
                                startActivity(intent)
                            }
                        }
                    })
                findViewById<RecyclerView>(R.id.spikes_recycler_view).adapter = adapter

                adapter?.notifyDataSetChanged()

                setProgressDialogStatus(false)
            }
        }

        // Filtered lists produced by viewModel.filter arrive here and replace the adapter's items.
        this.viewModel.resultSearch.observe(this) {
            adapter?.updateList(it)
        }

        // Any API error ends the loading state and shows a generic dialog; the list is left as it
        // was.
        this.viewModel.apiError.observe(this) {
            setProgressDialogStatus(false)
            DialogUtils.showOkDialog(this, getString(R.string.generic_error_message), getString(R.string.title_ops))
        }
    }

    /**
     * Shared by both search paths, so filtering uses the same checked-means-UP rule as the order
     * switch listener.
     */
    private fun getOrder(): MTGStocksViewModel.MTGStocksOrder {
        return if (findViewById<Switch>(R.id.orderSwitch).isChecked)
            MTGStocksViewModel.MTGStocksOrder.UP
        else
            MTGStocksViewModel.MTGStocksOrder.DOWN
    }
}
