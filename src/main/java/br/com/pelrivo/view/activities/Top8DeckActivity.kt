/*
 * Shows one top-8 deck received through the launching intent, with main deck and sideboard pages
 * in a tabbed pager, and lets the user import it or export it to text files. onCreate reads the
 * deck from the intent extra, builds the pager and starts a view model list load. The view model's
 * observables drive the session-error and import-success dialogs. Fragments pull their cards back
 * through getTop8DeckListCards, which picks a list by the current pager page. Menu actions switch
 * the display mode and rebuild the pager, or export through the deck's own formatting methods.
 */
package br.com.pelrivo.view.activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import br.com.pelrivo.R
import br.com.pelrivo.model.firebase.Top8Deck
import br.com.pelrivo.model.firebase.Top8DeckCard
import br.com.pelrivo.model.general.configurations.FeatureConfiguration
import br.com.pelrivo.model.general.configurations.UserConfiguration
import br.com.pelrivo.utils.DialogUtils
import br.com.pelrivo.utils.NetworkUtils
import br.com.pelrivo.utils.UserPreferencesUtils
import br.com.pelrivo.view.activities.base.BaseActivity
import br.com.pelrivo.view.adapters.Top8DeckViewPagerAdapter
import br.com.pelrivo.view.fragments.Top8DeckListFragment
import br.com.pelrivo.viewModel.UserDecksViewModel
import kotlinx.android.synthetic.main.activity_top8deck.*
import java.io.File
import java.util.Locale

/**
 * Acts as its own page-change listener and as the data source that Top8DeckListFragment queries
 * for the cards of the visible page.
 */
class Top8DeckActivity : BaseActivity(), ViewPager.OnPageChangeListener, Top8DeckListFragment.Top8DeckListFragmentListener {

    /**
     * Assigned inside the block passed in onCreate, or in onResume if that block has not yet set
     * it; every later use assumes one of these has run.
     */
    private lateinit var viewModel: UserDecksViewModel

    /**
     * Set only by loadView from the intent extra; the pager setup, the import action, both exports
     * and getTop8DeckListCards read it.
     */
    lateinit var deck: Top8Deck

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model must exist before configureObservables and list() use it, and loadView
        // must set the deck before anything reads it.
        verifyInternetAndLoadView {
            viewModel = UserDecksViewModel(baseContext)
            loadView()
            configureObservables()
            viewModel.list()
        }
    }

    private fun loadView() {
        // With no deck extra, nothing is assigned and no layout is set.
        val deck = intent.extras?.getParcelable<Top8Deck?>(DECK_OBJECT)

        if (deck != null) {
            this.deck = deck
            title = this.deck.name
            setContentView(R.layout.activity_top8deck)

            // Each opening resets the display mode to VISUAL before setupViewPager builds the
            // adapter, so a previously chosen TEXT mode does not carry over here.
            UserPreferencesUtils(applicationContext).savePreference(
                    UserConfiguration.DECK_VISUALIZATION_MODE.value,
                    "VISUAL"
            )

            setupBackButton()
            setupViewPager()
        }
    }

    override fun onResume() {
        super.onResume()
        logScreenView("Top8Deck", "Top8DeckActivity")
        // Guards against the UninitializedPropertyAccessException that reading the lateinit field
        // would throw if the onCreate block has not assigned it.
        if (!::viewModel.isInitialized) viewModel = UserDecksViewModel(baseContext)
        viewModel.list()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Items are inflated only when the device is connected, but true is returned either way,
        // so the menu is shown even when it has no items.
        verifyMaintenanceAndLoadMenu {
            if (NetworkUtils.isConnected(this)) {
                val inflater = menuInflater
                inflater.inflate(R.menu.deck_menu, menu)

                val preferences = UserPreferencesUtils(applicationContext)
                // Each menu item's visibility follows a boolean feature flag stored in
                // preferences; EXPORT_MY_DECKS governs the import item.
                var visible = preferences.getBoolean(FeatureConfiguration.EXPORT_MY_DECKS.value)
                menu?.findItem(R.id.item_import_deck)?.isVisible = visible


                visible = preferences.getBoolean(FeatureConfiguration.EXPORT_ARENA.value)
                menu?.findItem(R.id.item_deck_export_arena)?.isVisible = visible

                visible = preferences.getBoolean(FeatureConfiguration.EXPORT_MOL.value)
                menu?.findItem(R.id.item_deck_export_mol)?.isVisible = visible
            }
        }

        return true
    }

    private fun setupViewPager() {
        // A new adapter is built on every call; the flag passed in is true only when the deck has
        // a sideboard.
        viewPager.adapter = Top8DeckViewPagerAdapter(
                supportFragmentManager,
                this.deck.sideboard != null
        )
        viewPager.addOnPageChangeListener(this)
        tabLayout.setupWithViewPager(viewPager)
    }

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageSelected(position: Int) {
        // Fragments fetch their cards through getTop8DeckListCards, which depends on currentItem,
        // so the adapter is refreshed after each page change.
        viewPager.adapter?.notifyDataSetChanged()

        // Page 0 is the main deck; any other page is logged as the sideboard.
        if (position == 0) {
            logCustomEvent("show_maindeck")
        } else {
            logCustomEvent("show_sideboard")
        }
    }

    private fun configureObservables() {
        // Shows an error dialog; confirming it logs out and opens LoginActivity.
        viewModel.decksSessionProblem.observe(this, Observer<Boolean> {
            DialogUtils
                    .showOkDialog(
                            this,
                            getString(R.string.session_error_message),
                            getString(R.string.title_ops)
                    ) {
                        logout()
                        val intent = Intent(this, LoginActivity::class.java)
                        setIntent(intent)

                        // CLEAR_TASK together with NEW_TASK empties the task, so Back from the
                        // login screen cannot return to this deck.
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out)
                    }
        })

        // The success dialog appears on every emission, whatever Boolean value is posted.
        viewModel.deckImported.observe(this, Observer<Boolean> {
            DialogUtils.showSuccessDialog(this, getString(R.string.deck_import_success))
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Both display modes save the preference first, then rebuild the pager so the new
            // fragments read the updated mode.
            R.id.item_visual -> {
                logCustomEvent("top8deck_options", mapOf("selected_item" to "visual_mode"))
                UserPreferencesUtils(applicationContext).savePreference(
                        UserConfiguration.DECK_VISUALIZATION_MODE.value,
                        "VISUAL"
                )
                setupViewPager()
            }
            R.id.item_text -> {
                logCustomEvent("top8deck_options", mapOf("selected_item" to "text_mode"))
                UserPreferencesUtils(applicationContext).savePreference(
                        UserConfiguration.DECK_VISUALIZATION_MODE.value,
                        "TEXT"
                )
                setupViewPager()
            }
            R.id.item_import_deck -> {
                logCustomEvent("top8deck_options", mapOf("selected_item" to "import"))
                // Import runs only if the view model allows another deck; otherwise a deck-limit
                // dialog is shown.
                if (viewModel.canImportDeck()) viewModel.importDeck(deck)
                else DialogUtils.showOkDialog(
                        this,
                        getString(R.string.limit_decks_error_message),
                        getString(R.string.title_ops)
                )
            }
            R.id.item_deck_export_arena -> {
                logCustomEvent("top8deck_options", mapOf("selected_item" to "arena_export"))
                exportToArena()
            }
            R.id.item_deck_export_mol -> {
                logCustomEvent("top8deck_options", mapOf("selected_item" to "mol_export"))
                exportToMOL()
            }
            else -> finish()
        }

        return true
    }

    private fun exportToMOL() {
        // From Android 13 the legacy write permission is never granted; the app's own folder,
        // where both exports go, needs none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            // A null export becomes an empty string and falls through to the generic error dialog.
            val finalExport = deck.exportToMOL() ?: ""

            if (finalExport != "") {
                // The file goes in the app-specific external files directory, the folder the
                // comment above refers to.
                val filePath = File(
                        getExternalFilesDir(null)?.absolutePath,
                        "MOL_DECK_EXPORT.txt"
                )

                // Deleting first means appendText creates a fresh file, so the file holds only
                // this export and no earlier content.
                if (filePath.exists()) filePath.delete()

                filePath.appendText(finalExport)

                DialogUtils.showSuccessDialog(this,
                        getString(R.string.deck_export_mol_success)
                )

            } else {
                DialogUtils.showOkDialog(
                        this,
                        getString(R.string.generic_error_message),
                        getString(R.string.title_ops)
                )
            }

        } else {
            // Request storage access permission
            ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    3000
            )
        }
    }

    private fun exportToArena() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            // The same flow as exportToMOL, with the Arena formatter and its own file name and
            // permission request code.
            val finalExport = deck.exportToArena() ?: ""

            if (finalExport != "") {
                val filePath = File(
                        getExternalFilesDir(null)?.absolutePath,
                        "ARENA_DECK_EXPORT.txt"
                )

                if (filePath.exists()) filePath.delete()

                filePath.appendText(finalExport)

                // The format is compared case-insensitively: "Standard" or "HISTORIC" gets the
                // legal message, and any other format, such as "Modern", gets the other message.
                if (deck.format.toLowerCase(Locale.getDefault()) == "standard" || deck.format.toLowerCase(Locale.getDefault()) == "historic") {
                    DialogUtils.showSuccessDialog(this,
                        getString(R.string.deck_export_arena_success_legal)
                    )
                }
                else {
                    DialogUtils.showSuccessDialog(this,
                        getString(R.string.deck_export_arena_success_ilegal)
                    )
                }
            } else {
                DialogUtils.showOkDialog(
                        this,
                        getString(R.string.generic_error_message),
                        getString(R.string.title_ops)
                )
            }
        } else {
            // Request storage access permission
            ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    2000
            )
        }
    }

    /**
     * Returns the list that matches the visible page: 0 gives the main deck, 1 gives the
     * sideboard, and any other index gives null.
     */
    override fun getTop8DeckListCards(): List<Top8DeckCard>? {
        val index = viewPager.currentItem
        return when (index) {
            0 -> deck.mainDeck
            1 -> deck.sideboard
            else -> null
        }
    }

    companion object {
        const val DECK_OBJECT = "deckObject"

        /**
         * Puts the deck under DECK_OBJECT as a Parcelable extra, which is the key loadView reads
         * it back from.
         */
        fun newIntent(context: Context, deck: Top8Deck): Intent {
            val intent = Intent(context, Top8DeckActivity::class.java)
            intent.putExtra(DECK_OBJECT, deck)
            return intent
        }
    }
}
