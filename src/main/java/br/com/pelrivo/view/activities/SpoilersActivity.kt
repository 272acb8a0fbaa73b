/*
 * Shows a grid of cards in one of two modes, chosen by the launching intent. Set mode applies when
 * the setName extra is non-blank and loads that set's cards through CardsViewModel. Otherwise the
 * activity loads spoilers through SpoilersViewModel. onCreate builds both view models, the grid
 * and the observers inside the block given to verifyInternetAndLoadView, opens the progress dialog
 * and starts the load. Observers swap in a new adapter on full loads and update its list on
 * searches. Search text from the toolbar or from an ACTION_SEARCH intent goes to local filtering
 * in set mode and to spoiler search otherwise, and a tapped card opens CardDetailActivity.
 */
package br.com.pelrivo.view.activities

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Menu
import android.view.View
import android.widget.FrameLayout
import android.widget.SearchView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.pelrivo.R
import br.com.pelrivo.extensions.recyclerView.InsetItemDecoration
import br.com.pelrivo.model.general.configurations.PatreonTiers
import br.com.pelrivo.model.general.configurations.UserConfiguration
import br.com.pelrivo.utils.AdMobUtils
import br.com.pelrivo.utils.DialogUtils
import br.com.pelrivo.utils.UserPreferencesUtils
import br.com.pelrivo.view.activities.base.BaseMenuActivity
import br.com.pelrivo.view.adapters.SpoilerInternAdapter
import br.com.pelrivo.viewModel.CardsViewModel
import br.com.pelrivo.viewModel.SpoilersViewModel
import kotlin.math.roundToInt

class SpoilersActivity : BaseMenuActivity(),
    SearchView.OnQueryTextListener,
    SpoilerInternAdapter.OnItemClickListener {

    /**
     * Both view models are assigned only inside the verifyInternetAndLoadView block, so reading
     * either before that block has run throws UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: SpoilersViewModel
    private lateinit var cardsViewModel: CardsViewModel
    /**
     * Null until the first full load arrives; each full load replaces it with a new adapter rather
     * than updating the old one.
     */
    private var adapter: SpoilerInternAdapter? = null
    /**
     * Assigned only when the options menu is built, so handleIntent's clearFocus does nothing
     * before that.
     */
    private var searchView: SearchView? = null

    companion object {
        private const val SET = "set"
        private const val SET_NAME = "setName"

        /**
         * The keys hold "set" and "setName", the same literals the rest of the class reads back
         * directly.
         */
        fun newIntent(context: Context, set: String, setName: String): Intent {
            return Intent(context, SpoilersActivity::class.java).apply {
                putExtra(SET, set)
                putExtra(SET_NAME, setName)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // Assigned before super.onCreate so the value is already in place while the base class's
        // onCreate runs; it is false in set mode.
        shouldShowMenu = !isShowingSet()
        super.onCreate(savedInstanceState)

        verifyInternetAndLoadView {
            viewModel = SpoilersViewModel(baseContext)
            cardsViewModel = CardsViewModel(baseContext)
            setContentView(R.layout.activity_spoilers)

            showAdMob()
            // setupRecycler and configureObservables look views up by id, so they must follow
            // setContentView.
            setupRecycler()
            configureObservables()

            // Whichever observer handles the load's result or error closes this dialog.
            setProgressDialogStatus(true)

            if (isShowingSet()) {
                setupBackButton()
                title = "SET"
                findViewById<TextView>(R.id.title_textview).text = intent.extras?.getString("setName")
                // The mode check looks only at setName, so a missing set extra still reaches this
                // call as an empty string.
                cardsViewModel.getCardsOfSet(intent.extras?.getString("set") ?: "")
            } else {
                title = getString(R.string.menu_spoilers)
                viewModel.load()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        logScreenView("Spoilers", "SpoilersActivity")
    }

    private fun showAdMob() {
        val userPreferences = UserPreferencesUtils(applicationContext)
        if (PatreonTiers.canShowAdMob(userPreferences.getString(UserConfiguration.PATREON_TIER.value))) {
            val linearLayoutBannerContainer = findViewById<FrameLayout>(R.id.ad_view_container)

            AdMobUtils.showAdaptiveBanner(
                applicationContext,
                windowManager,
                linearLayoutBannerContainer,
                "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
            )
        }
        else {
            findViewById<FrameLayout>(R.id.ad_view_container).visibility = View.GONE
        }
    }

    private fun isShowingSet(): Boolean {
        // A missing, empty or whitespace-only setName, for example " ", selects spoiler mode.
        return !intent.extras?.getString("setName").isNullOrBlank()
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        // Null becomes "", so clearing the field still sends an empty query, one per text change.
        if (isShowingSet()) cardsViewModel.searchCardsLocally(newText ?: "")
        else viewModel.searchCards(newText ?: "")
        return true
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        // Returning false leaves submission to the SearchView's default handling.
        return false
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        verifyMaintenanceAndLoadMenu {
            menuInflater.inflate(R.menu.search_menu, menu)
            val searchManager = getSystemService(SEARCH_SERVICE) as SearchManager
            searchView = menu.findItem(R.id.search).actionView as SearchView
            // Uses this activity's own searchable info, so a search launched from here comes back
            // as an ACTION_SEARCH intent through onNewIntent.
            searchView?.setSearchableInfo(searchManager.getSearchableInfo(componentName))
            searchView?.isSubmitButtonEnabled = false
            searchView?.isQueryRefinementEnabled = false
            searchView?.setOnQueryTextListener(this)
        }

        // Returns true whether or not the block inflated the menu.
        return true
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The dialog opens before handleIntent checks the action, so it opens for any new intent.
        setProgressDialogStatus(true)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent): Boolean {
        if (Intent.ACTION_SEARCH == intent.action) {
            searchView?.clearFocus()
            // With no query extra nothing is searched, yet the method still returns true.
            intent.getStringExtra(SearchManager.QUERY)?.also { query ->
                if (isShowingSet()) cardsViewModel.searchCardsLocally(query)
                else viewModel.searchCards(query)
            }

            return true
        }

        return false
    }

    private fun setupRecycler() {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = resources.displayMetrics.density
        val dpWidth = outMetrics.widthPixels / density

        // Fit as many 78dp columns as the width allows and center the grid with left padding
        val columns = (dpWidth / 78).roundToInt()

        // Example: 1080 px at density 2.75 gives dpWidth ≈ 392.7, so columns = round(5.03) = 5.
        // Since 5*78+20 = 410 exceeds 392.7, spanCount drops to 4.
        val spanCount = if (columns * 78 + 20 > dpWidth) columns - 1 else columns
        // Continuing the example, (392.7 − 79*4) / 2 ≈ 38.35, which toInt truncates to 38 for the
        // left padding.
        val leftPadding = ((dpWidth - 79 * spanCount) / 2)

        val gridLayoutManager = GridLayoutManager(this, spanCount)
        findViewById<RecyclerView>(R.id.spoiler_recycler_view).layoutManager = gridLayoutManager

        // The decoration receives the raw pixel width rather than the dp width used above.
        val insetDecoration = InsetItemDecoration(gridLayoutManager, outMetrics.widthPixels)
        findViewById<RecyclerView>(R.id.spoiler_recycler_view).addItemDecoration(insetDecoration)
        findViewById<RecyclerView>(R.id.spoiler_recycler_view).setPadding(leftPadding.toInt(), 0, 0, 0)
    }

    private fun configureObservables() {
        viewModel.spoilerAdded.observe(this) { spoilerAdded ->
            if (spoilerAdded == true) {
                findViewById<TextView>(R.id.title_textview).text = viewModel.getSpoilerTitle()
                this.adapter =
                    SpoilerInternAdapter(this, viewModel.getCards()?.toMutableList() ?: mutableListOf(), this)
                findViewById<RecyclerView>(R.id.spoiler_recycler_view).adapter = adapter
                adapter?.notifyDataSetChanged()
                setProgressDialogStatus(false)
            }
        }

        // Results that arrive before any adapter exists are dropped. The progress a submitted
        // search opens is cleared here.
        viewModel.resultSearch.observe(this) { result ->
            adapter?.updateList(result)
            setProgressDialogStatus(false)
        }

        viewModel.spoilerAPIError.observe(this) {
            setProgressDialogStatus(false)
            DialogUtils.showOkDialog(this, getString(R.string.generic_error_message), getString(R.string.title_ops))
        }

        cardsViewModel.resultSearch.observe(this) { result ->
            if (result != null && result.isNotEmpty()) {
                // SpoilersViewModel.parseList converts the set's card results into the list type
                // the adapter takes.
                val list = viewModel.parseList(result)
                this.adapter =
                    SpoilerInternAdapter(this, list, this)
                findViewById<RecyclerView>(R.id.spoiler_recycler_view).adapter = adapter
                adapter?.notifyDataSetChanged()
                setProgressDialogStatus(false)
            }
            else {
                DialogUtils.showOkDialog(this, getString(R.string.generic_error_message), getString(R.string.title_ops))
            }

            // Runs on both branches, so the dialog is closed even after the error path.
            setProgressDialogStatus(false)
        }

        cardsViewModel.resultSearchLocally.observe(this) { result ->
            adapter?.updateList(viewModel.parseList(result))
            setProgressDialogStatus(false)
        }

        cardsViewModel.apiEmptyResponse.observe(this) {
            setProgressDialogStatus(false)
            DialogUtils.showOkDialog(
                this,
                getString(R.string.generic_error_message),
                getString(R.string.title_ops)
            )
        }

        cardsViewModel.apiError.observe(this) {
            setProgressDialogStatus(false)
            DialogUtils.showOkDialog(
                this,
                getString(R.string.generic_error_message),
                getString(R.string.title_ops)
            )
        }
    }

    override fun onItemClick(cardName: String, index: Int) {
        logCustomEvent("card_selected", mapOf("index" to "$index", "cardName" to cardName))

        if (isShowingSet()) {
            // Set mode passes the set code, or "" when that extra is missing.
            val intent = CardDetailActivity.newIntent(this, cardName, intent.extras?.getString("set") ?: "")
            startActivity(intent)
        }
        else {
            // This branch runs only outside set mode, so the flag passed here is always true.
            val intent = CardDetailActivity.newIntent(this, cardName, !isShowingSet())
            startActivity(intent)
        }
    }
}
