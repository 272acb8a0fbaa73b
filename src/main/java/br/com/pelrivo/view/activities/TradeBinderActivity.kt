/*
 * Runs a trade-binder screen whose pager shows want and have card lists plus a card search page.
 * Inside the verifyInternetAndLoadView block, onCreate builds both view models, sets the layout,
 * wires observers and the delete listener, then calls load(). The pager adapter is created only
 * when tradeBinderLoaded emits, so page-dependent UI exists only after that. Fragments call back
 * through the listener interfaces to read the binder, learn the current list and add, update or
 * remove cards. Each edit goes to the view model, then the adapter is refreshed and a success
 * dialog is shown.
 */
package br.com.pelrivo.view.activities

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Spinner
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager

import br.com.pelrivo.R
import br.com.pelrivo.model.firebase.TradeBinder
import br.com.pelrivo.model.firebase.TradeBinderCard
import br.com.pelrivo.model.firebase.UserDeckCard
import br.com.pelrivo.model.general.configurations.UserConfiguration
import br.com.pelrivo.utils.DialogUtils
import br.com.pelrivo.utils.UserPreferencesUtils
import br.com.pelrivo.view.activities.base.BaseMenuActivity
import br.com.pelrivo.view.adapters.TradeBinderViewPagerAdapter
import br.com.pelrivo.view.fragments.CardSearchFragment
import br.com.pelrivo.view.fragments.TradeBinderCardsFragment
import br.com.pelrivo.viewModel.CardsViewModel
import br.com.pelrivo.viewModel.TradeBindersViewModel

import com.google.android.material.tabs.TabLayout

import kotlinx.android.synthetic.main.activity_trade_binder.*

class TradeBinderActivity : BaseMenuActivity(), ViewPager.OnPageChangeListener, CardSearchFragment.CardSearchFragmentListener
    , TradeBinderCardsFragment.TradeBinderFragmentListener {

    // Stays null until configureAdapter runs after a successful load, so the ?. refreshes below do
    // nothing before then.
    private var adapter: TradeBinderViewPagerAdapter? = null
    private lateinit var cardsViewModel: CardsViewModel

    // Assigned in the onCreate block or, if a fragment asks first, by getDataSource.
    internal lateinit var viewModel: TradeBindersViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.title = getString(R.string.menu_trade_binder)

        verifyInternetAndLoadView {
            viewModel = TradeBindersViewModel(baseContext)
            cardsViewModel = CardsViewModel(baseContext)

            // The layout is set before configureListeners, which reaches deleteTextView through
            // the synthetic layout import.
            setContentView(R.layout.activity_trade_binder)

            configureObservables()
            configureListeners()

            // Results arrive through the observers registered just above, which close the progress
            // dialog and build the pager on success.
            viewModel.load()
        }
    }

    override fun onResume() {
        super.onResume()
        logScreenView("TradeBinder", "TradeBinderActivity")
    }
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_cards_settings, menu)
        val userPreferences = UserPreferencesUtils(applicationContext)
        // The preference is read each time the menu is built, so the settings item follows the
        // latest saved value.
        val show = userPreferences.getBoolean(UserConfiguration.SHOW_SEARCH_LANGUAGE.value)
        val item = menu.findItem(R.id.search_cards_settings)
        // findItem returns null when the inflated menu has no such id, hence the null-checked
        // call.
        item?.let { item.isVisible = show }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.search_cards_settings -> {
                val intent = Intent(this, SearchLanguageSelectionActivity::class.java)
                startActivity(intent)
            }

        }
        // Every item, including the settings one, is still passed to the base class.
        return super.onOptionsItemSelected(item)
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    // Page 2 is the search page, where the spinner picks the destination folder and delete is
    // hidden. On page 0 (want) or 1 (have), delete is enabled only when that list has cards. For
    // example, a null want list counts as size 0, so delete is disabled.
    override fun onPageSelected(position: Int) {
        // Refreshes the adapter on every page change so edits made on another page can be redrawn.
        viewPager.adapter?.notifyDataSetChanged()

        if (position == 2) {
            deleteTextView.visibility = View.GONE
            spinner.visibility = View.VISIBLE
        } else {
            spinner.visibility = View.GONE

            val cardsSize = if (position == 0) viewModel.get().want?.size ?: 0 else viewModel.get().have?.size ?: 0

            deleteTextView.visibility = View.VISIBLE
            deleteTextView.isEnabled = cardsSize > 0
        }
    }

    private fun configureListeners() {
        deleteTextView.setOnClickListener {
            // Any page other than 0 is treated as HAVE here, matching getCardLocation.
            val page = if (viewPager.currentItem == 0) { "WANT" } else { "HAVE" }
            logCustomEvent("delete_folder", mapOf(Pair("folder", page.toLowerCase())))

            val deleteFolderMessage = getString(R.string.tradebinder_delete)
            // The folder name is placed into the localized format string for the confirmation
            // text.
            val message = String.format(deleteFolderMessage, page)
            val title = getString(R.string.title_alert)

            // The first lambda runs on yes and removes the whole list for the current page; the
            // second only logs the refusal.
            DialogUtils.showYesNoDialog(this, message, title, {
                logCustomEvent("delete_folder_positive")
                if (viewPager.currentItem == 0) {
                    viewModel.removeWant()
                } else {
                    viewModel.removeHave()
                }
            }, {
                logCustomEvent("delete_folder_negative")
            })
        }
    }

    private fun configureObservables() {
        viewModel.tradeBinderLoaded.observe(this, Observer {
            // Null emissions are ignored, so the pager is built only for a loaded binder.
            it?.let { _ ->
                configureAdapter()
                setProgressDialogStatus(false)
            }
        })

        viewModel.tradeBinderErrorMessage.observe(this, Observer {
            setProgressDialogStatus(false)
            DialogUtils.showOkDialog(this, it, this.getString(R.string.title_ops))
        })

        viewModel.tradeBinderSessionProblem.observe(this, Observer {
            setProgressDialogStatus(false)
            DialogUtils.showOkDialog(this, getString(R.string.session_error_message), getString(R.string.title_ops), {
                logout()

                // open login screen
                val intent = Intent(this, LoginActivity::class.java)
                // The login intent replaces this activity's own intent, and clear-task plus
                // new-task flags are set on it, so the old screens are dropped before login opens.
                setIntent(intent)
                getIntent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(getIntent())
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out)
            })
        })

        cardsViewModel.apiEmptyResponse.observe(this, Observer {
            setProgressDialogStatus(false)
            showNoResultsDialog()
        })

        cardsViewModel.apiError.observe(this, Observer {
            setProgressDialogStatus(false)
            DialogUtils.showOkDialog(this, getString(R.string.generic_error_message), getString(R.string.title_ops))
        })

    }

    private fun configureAdapter() {
        adapter = TradeBinderViewPagerAdapter(supportFragmentManager, this)
        viewPager.setAdapter(adapter)
        viewPager.addOnPageChangeListener(this)
        // Tabs take their titles and count from the adapter just attached to the pager.
        tabLayout.setupWithViewPager(viewPager)
    }

    override fun getDataSource(): TradeBinder {
        // If the load block in onCreate has not run yet, reading the lateinit viewModel would
        // throw, so a fresh instance is created here. That block later assigns its own instance,
        // replacing this one.
        if (!this::viewModel.isInitialized) {
            viewModel = TradeBindersViewModel(baseContext)
        }
        return viewModel.get()
    }

    override fun getCardLocation(): TradeBinderCard.CardLocation {
        // Only page 0 maps to WANT; every other page, including the search page, maps to HAVE.
        return if (viewPager.currentItem == 0) TradeBinderCard.CardLocation.WANT else TradeBinderCard.CardLocation.HAVE
    }

    override fun onItemAskToRemove(index: Int) {
        // The logged destination comes from the current page, not from any argument.
        val page = if (getCardLocation() == TradeBinderCard.CardLocation.HAVE) "have" else "want"
        logCustomEvent("remove_card", mapOf(Pair("index", index.toString()), Pair("destination", page)))
    }

    override fun onItemRemovePositive(index: Int, cardLocation: TradeBinderCard.CardLocation) {
        logCustomEvent("remove_card_positive")

        // Removal uses the location passed by the fragment, which may differ from the current
        // page.
        viewModel.removeCard(index, cardLocation)
        adapter?.notifyDataSetChanged()
        val message = getString(R.string.trade_binder_remove_message)
        DialogUtils.showSuccessDialog(this, message)
    }

    override fun onItemRemoveNegative() {
        logCustomEvent("remove_card_negative")
    }

    override fun onItemUpdate(card: TradeBinderCard, index: Int, cardLocation: TradeBinderCard.CardLocation) {
        val page = if (getCardLocation() == TradeBinderCard.CardLocation.HAVE) "have" else "want"
        // As in onItemAskToRemove, the log reads the current page, while the update below uses the
        // cardLocation argument.
        logCustomEvent("update_card", mapOf(Pair("index", index.toString()), Pair("destination", page)))

        viewModel.updateCard(card, cardLocation)
        adapter?.notifyDataSetChanged()
        val message = getString(R.string.trade_binder_update_message)
        DialogUtils.showSuccessDialog(this, message)
    }

    override fun getCardsViewModel(): CardsViewModel {
        return cardsViewModel
    }

    override fun insertCard(card: UserDeckCard) {
        // Spinner position 0 means no folder chosen and only prompts the user. Position 1 adds to
        // want, and any higher position adds to have. For example, position 2 falls to else and
        // calls addToHave.
        when (spinner.selectedItemPosition) {
            0 -> {
                logCustomEvent("select_folder_alert_ok")
                val message = getString(R.string.tradebinder_select) + "."
                val title = getString(R.string.title_ops)
                DialogUtils.showOkDialog(this, message, title)
            }
            1 -> {
                logCustomEvent("insert_card", mapOf(Pair("destination", "want")))
                // The deck card is converted by parseUserDeckCard before it joins a binder list.
                viewModel.addToWant(viewModel.parseUserDeckCard(card))
                adapter?.notifyDataSetChanged()
                // The want folder is labelled WISH in this message, while the log above uses want.
                val message = getString(R.string.trade_binder_insert_message) + "WISH"
                DialogUtils.showSuccessDialog(this, message)
            }
            else -> {
                logCustomEvent("insert_card", mapOf(Pair("destination", "have")))
                viewModel.addToHave(viewModel.parseUserDeckCard(card))
                adapter?.notifyDataSetChanged()
                val message = getString(R.string.trade_binder_insert_message) + "HAVE"
                DialogUtils.showSuccessDialog(this, message)
            }
        }
    }

    override fun getFormat(): String {
        return ""
    }
}
