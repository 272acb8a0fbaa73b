/*
 * Shows the user's deck list and lets them create, open, filter or remove decks. onCreate builds
 * the view model, wires the recycler and observers, shows progress and asks for the list, and
 * onResume asks again unless maintenance is on. Results arrive through the decksAdded LiveData,
 * which either rebuilds the adapter or shows the empty-state panel, while the session and error
 * LiveData open dialogs. Callbacks from DeckInfoFragment and FilterDecksDialogFragment pass new
 * decks and format filters to the view model, and selectedFormats keeps the last confirmed formats
 * for the next time the filter dialog opens.
 */
package br.com.pelrivo.view.activities

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import br.com.pelrivo.R
import br.com.pelrivo.model.firebase.UserDeck
import br.com.pelrivo.model.general.configurations.FeatureConfiguration
import br.com.pelrivo.utils.DialogUtils
import br.com.pelrivo.utils.UserPreferencesUtils
import br.com.pelrivo.view.activities.base.BaseMenuActivity
import br.com.pelrivo.view.adapters.UserDeckAdapter
import br.com.pelrivo.view.fragments.DeckInfoFragment
import br.com.pelrivo.view.fragments.FilterDecksDialogFragment
import br.com.pelrivo.viewModel.UserDecksViewModel

import kotlinx.android.synthetic.main.activity_user_decks.*

class UserDecksActivity : BaseMenuActivity(), DeckInfoFragment.DeckInfoFragmentListener,
    FilterDecksDialogFragment.FilterDecksDialogListener {

    // Set inside onCreate's verifyInternetAndLoadView block or, failing that, in onResume; any use
    // before either assignment throws UninitializedPropertyAccessException.
    lateinit var viewModel: UserDecksViewModel
    private var adapter: UserDeckAdapter? = null

    // Format names, not indices, from the last confirmed filter; cleared and refilled by
    // onDialogFilterPositiveClick and handed to the filter dialog so it opens with them
    // pre-selected.
    private var selectedFormats: ArrayList<String> = ArrayList()

    override fun onResume() {
        val userPreferences = UserPreferencesUtils(applicationContext)
        val isMaintenanceOn =
            userPreferences.getBoolean(FeatureConfiguration.MAINTENANCE.value)

        logScreenView("UserDecks", "UserDecksActivity")

        // Decks are only reloaded when maintenance mode is off
        if (!isMaintenanceOn) {
            // Creates the view model here only if onCreate's block has not already assigned one,
            // so list() always has a target.
            if (!this::viewModel.isInitialized) viewModel = UserDecksViewModel(baseContext)

            viewModel.list()
        }

        super.onResume()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        title = this.getString(R.string.menu_mydecks)

        verifyInternetAndLoadView {
            viewModel = UserDecksViewModel(baseContext)

            // The layout must be inflated before setupRecycler and configureObservables, because
            // both reach views through synthetic properties that need the content view.
            setContentView(R.layout.activity_user_decks)
            setupRecycler()
            // Observers are attached before list() so the result reaches decksAdded and hides the
            // progress dialog shown on the next line.
            configureObservables()
            setProgressDialogStatus(true)

                viewModel.list()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        verifyMaintenanceAndLoadMenu {
            menuInflater.inflate(R.menu.userdecks_menu, menu)
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        return when (id) {
            R.id.item_add_new -> {
                logCustomEvent("user_decks_options", mapOf("selected_item" to "create_new"))

                showNewDeckDialog()

                true
            }
            R.id.item_filter -> {
                logCustomEvent("user_decks_options", mapOf("selected_item" to "edhrec"))

                val filterDialogFragment = FilterDecksDialogFragment()
                filterDialogFragment.selectedItems = selectedFormats
                filterDialogFragment.show(supportFragmentManager, "filter")

                true
            }
            R.id.item_clear_filter_decks -> {
                logCustomEvent("user_decks_options", mapOf("selected_item" to "clear_filter"))

                viewModel.clearFilter()

                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onDialogDeckInfoPositiveClick(name: String, format: String) {
        // Rejects an empty name, an empty format or the first entry of the formats array. For
        // example, name "Elves" with formats[0] opens the error dialog, and its OK reopens the
        // new-deck dialog, which checks the deck limit again.
        if (format == "" || name == "" || format == resources.getStringArray(R.array.formats)[0]) {
            DialogUtils.showOkDialog(
                this,
                this.getString(R.string.new_deck_error_message),
                this.getString(R.string.title_ops)
            ) { showNewDeckDialog() }
        } else {
            logCustomEvent("new_deck_positive", mapOf("name" to name, "format" to format))

            // Only input that passes the check above reaches the event log and createNewDeck.
            createNewDeck(name, format)
        }
    }

    override fun onDialogDeckInfoNegativeClick() {
        logCustomEvent("new_deck_negative")
    }

    private fun showNewDeckDialog() {
        when {
            // A new deck is allowed only while all the account's decks, whatever the filter
            // shows, are below the limit. At the limit, the error dialog is shown instead.
            viewModel.canImportDeck() -> {
                DeckInfoFragment().show(supportFragmentManager, "deck_info")
            }
            else -> DialogUtils.showOkDialog(
                this,
                this.getString(R.string.limit_decks_error_message),
                this.getString(R.string.title_ops)
            )
        }
    }

    private fun createNewDeck(name: String, format: String) {
        val deck = UserDeck()

        deck.name = name
        deck.format = format

        // The deck is handed to the view model and the same object is passed straight to
        // UserDeckActivity, without waiting for any result from the view model.
        viewModel.createNewDeck(deck)

        startActivity(UserDeckActivity.newIntent(this, deck))
    }

    private fun setupRecycler() {
        decks_recycler_view.layoutManager = LinearLayoutManager(this)

        val dividerItemDecoration = DividerItemDecoration(
            decks_recycler_view.context,
            DividerItemDecoration.VERTICAL
        )
        val horizontalDivider = ContextCompat.getDrawable(this, R.drawable.horizontal_divider)
        // The divider is added only when the drawable resolves; a null drawable leaves the list
        // with no divider.
        if (horizontalDivider != null) {
            dividerItemDecoration.setDrawable(horizontalDivider)
            decks_recycler_view.addItemDecoration(dividerItemDecoration)
        }
    }

    override fun onDialogFilterPositiveClick(
        choices: Array<String>,
        selectedItems: ArrayList<Int>
    ) {
        // Clearing first makes each confirmation replace the previous filter instead of adding to
        // it.
        selectedFormats.clear()

        for (s in selectedItems) {
            // Converts dialog indices to format names; an index outside choices adds "" instead of
            // throwing. For example, choices [A, B, C] with selectedItems [0, 2] gives [A, C], and
            // [5] gives [""].
            selectedFormats.add(choices.getOrNull(s) ?: "")
        }

        // The formats are logged as one string joined by "|", so [A, C] is logged as "A|C".
        logCustomEvent(
            "filter_positive",
            mapOf("filter" to selectedFormats.joinToString(separator = "|"))
        )

        viewModel.filterByFormat(selectedFormats)
    }

    override fun onDialogFilterNegativeClick() {
        logCustomEvent("filter_negative")
    }

    private fun configureObservables() {
        // Both the list and the empty panel stay hidden until the first decksAdded result picks
        // one of them.
        decks_recycler_view.visibility = View.GONE
        noDecksConstraintLayout.visibility = View.GONE

        viewModel.decksAdded.observe(this, { hasDecksAdded ->
            when {
                // Only a true value is acted on; false or null changes nothing, so the progress
                // dialog stays as it was.
                hasDecksAdded == true -> {
                    when {
                        viewModel.getDecks().size > 0 -> {
                            decks_recycler_view.visibility = View.VISIBLE
                            noDecksConstraintLayout.visibility = View.GONE

                            // toMutableList gives the adapter its own copy, and a new adapter is
                            // built on every true emission, so the list always reflects the view
                            // model at that moment.
                            val decks = viewModel.getDecks().toMutableList()

                            val itemClickListener =
                                object : UserDeckAdapter.OnItemClickListener {
                                    override fun onItemClick(item: UserDeck, index: Int) {
                                        logCustomEvent(
                                            "deck_selected",
                                            mapOf("index" to index.toString())
                                        )

                                        startActivity(
                                            UserDeckActivity.newIntent(
                                                this@UserDecksActivity,
                                                item
                                            )
                                        )
                                    }

                                    override fun onItemRemove(item: UserDeck, index: Int) {
                                        logCustomEvent(
                                            "remove_deck",
                                            mapOf("index" to index.toString())
                                        )

                                        DialogUtils.showYesNoDialog(
                                            this@UserDecksActivity,
                                            this@UserDecksActivity.getString(R.string.deck_remove),
                                            this@UserDecksActivity.getString(R.string.title_alert),
                                            {
                                                logCustomEvent("remove_deck_positive")

                                                // The shown list changes only if the view model
                                                // emits on decksAdded again after the removal.
                                                viewModel.removeDeck(item)
                                            },
                                            {
                                                logCustomEvent("remove_deck_negative")
                                            })
                                    }
                                }

                            adapter = UserDeckAdapter(this, decks, itemClickListener)
                            decks_recycler_view.adapter = adapter
                            adapter?.notifyDataSetChanged()
                        }
                        else -> {
                            decks_recycler_view.visibility = View.GONE
                            noDecksConstraintLayout.visibility = View.VISIBLE

                            // The empty text depends on the filter: the no-decks-for-format
                            // message when filters are set, otherwise the plain no-decks message.
                            if(viewModel.hasFilters()){
                                noDecksTextView.text = this.getString(R.string.no_decks_for_format)
                            } else {
                                noDecksTextView.text = this.getString(R.string.no_decks)
                            }
                        }
                    }

                    // Progress is hidden in both branches, whether decks were found or not.
                    setProgressDialogStatus(false)
                }
            }
        })

        // A missing userID makes the writes fail: the session dialog sends the user back to Login.
        viewModel.decksSessionProblem.observe(this) {
            DialogUtils.showOkDialog(this, getString(R.string.session_error_message), getString(R.string.title_ops)) {
                logout()
                // CLEAR_TASK together with NEW_TASK removes this activity and the rest of the
                // task, so Back from Login cannot return to the deck list.
                startActivity(Intent(this, LoginActivity::class.java)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }

        viewModel.decksErrorMessage.observe(this, {
            // Progress is hidden first so the generic error dialog is not left under the spinner
            // that onCreate started.
            setProgressDialogStatus(false)
            DialogUtils.showOkDialog(
                this,
                this.getString(R.string.generic_error_message),
                this.getString(R.string.title_ops)
            )
        })
    }
}
