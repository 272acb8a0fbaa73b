/*
 * Provides a shared drawer-menu shell that other screens extend. onCreate sets a base layout, and
 * the overridden setContentView puts each subclass layout inside its content frame. The drawer
 * items are shown or hidden from boolean feature flags stored in preferences. Picking an item
 * restarts the task at the chosen screen, unless the user is already on that screen. The drawer
 * header shows a profile picture, name and arena code stored under per-user preference keys, and
 * the profile dialog callbacks write those values back. On the home screen the back button must be
 * pressed twice to exit, on other screens it returns to home, and photo and permission results are
 * passed on to an optional PhotoUtils.
 */
package br.com.pelrivo.view.activities.base

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import br.com.pelrivo.R
import br.com.pelrivo.model.general.configurations.FeatureConfiguration
import br.com.pelrivo.model.general.configurations.NewsSourceConfiguration
import br.com.pelrivo.model.general.configurations.PushConfiguration
import br.com.pelrivo.model.general.configurations.UserConfiguration.USER_ID
import br.com.pelrivo.utils.BitmapUtils
import br.com.pelrivo.utils.DialogUtils
import br.com.pelrivo.utils.PhotoUtils
import br.com.pelrivo.utils.StringUtils
import br.com.pelrivo.utils.UserPreferencesUtils
import br.com.pelrivo.view.activities.AboutActivity
import br.com.pelrivo.view.activities.ArenaCodesActivity
import br.com.pelrivo.view.activities.CompetitiveRulesActivity
import br.com.pelrivo.view.activities.DecklistCounterActivity
import br.com.pelrivo.view.activities.EventsByFormatActivity
import br.com.pelrivo.view.activities.FormatsActivity
import br.com.pelrivo.view.activities.HomeActivity
import br.com.pelrivo.view.activities.LifeCounterActivity
import br.com.pelrivo.view.activities.LoginActivity
import br.com.pelrivo.view.activities.MetagameActivity
import br.com.pelrivo.view.activities.MsgGroupsActivity
import br.com.pelrivo.view.activities.NotificationsActivity
import br.com.pelrivo.view.activities.PartnersActivity
import br.com.pelrivo.view.activities.PatreonsActivity
import br.com.pelrivo.view.activities.RoundCalculatorActivity
import br.com.pelrivo.view.activities.SearchCardActivity
import br.com.pelrivo.view.activities.SettingsActivity
import br.com.pelrivo.view.activities.SpikesActivity
import br.com.pelrivo.view.activities.SpoilersActivity
import br.com.pelrivo.view.activities.StoreLocatorActivity
import br.com.pelrivo.view.activities.StoresActivity
import br.com.pelrivo.view.activities.TopCardsActivity
import br.com.pelrivo.view.activities.TournamentLocatorActivity
import br.com.pelrivo.view.activities.TradeBinderActivity
import br.com.pelrivo.view.activities.UserDecksActivity
import br.com.pelrivo.view.fragments.DataProfileDialogFragment
import br.com.pelrivo.view.fragments.DataProfileDialogFragment.DataProfileDialogListener

import com.google.android.material.navigation.NavigationView

/**
 * Base activity for screens with the side drawer; it also acts as the listener for
 * DataProfileDialogFragment, so the profile dialog reports its edits back to whichever screen
 * opened it.
 */
open class BaseMenuActivity : BaseActivity(), DataProfileDialogListener {

    /**
     * Stays null when shouldShowMenu is false or the base layout has no drawer;
     * onOptionsItemSelected and configureMenu both check it before touching the drawer.
     */
    private var actionBarDrawerToggle: ActionBarDrawerToggle? = null
    /**
     * Set by the first back press on the home screen and cleared again by a delayed task, so only
     * a second press inside that window exits.
     */
    private var doubleBackToExitPressedOnce: Boolean = false
    var lastClickTime = 0L
    /**
     * Assigned by subclasses that take photos; while it is non-null, onActivityResult and
     * onRequestPermissionsResult pass their results on to it.
     */
    var photoUtils: PhotoUtils? = null
    /**
     * Read once in onCreate, so a subclass must make it false before this onCreate runs (for
     * example in a property initializer) to skip all drawer and header setup.
     */
    var shouldShowMenu = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Calls the framework version directly because this class's own setContentView inserts
        // into content_frame_layout, which exists only after this base layout has been set.
        super.setContentView(R.layout.activity_base_menu)

        // The toggle must be built before configureMenu runs, because configureMenu does nothing
        // while the toggle is null.
        if (shouldShowMenu) {
            val baseDrawerLayout = findViewById<DrawerLayout>(R.id.base_drawer_layout)
            if (baseDrawerLayout != null) {
                // The same string resource is passed for both the open and the close drawer
                // descriptions.
                actionBarDrawerToggle = ActionBarDrawerToggle(this, baseDrawerLayout,
                    R.string.ok_message, R.string.ok_message)
            }
            configureMenu()
            configureHeaderMenu()
        }
    }

    /**
     * Reloads the header from preferences each time a menu panel opens, so a new picture, name or
     * arena code saved elsewhere appears without recreating the activity.
     */
    override fun onMenuOpened(featureId: Int, menu: Menu?): Boolean {
        configureHeaderMenu()
        return super.onMenuOpened(featureId, menu)
    }

    /**
     * Subclass layouts are inflated as children of the base content frame rather than replacing
     * the whole window, so a subclass must call super.onCreate before its own setContentView or
     * the frame will not be found.
     */
    override fun setContentView(layoutResID: Int) {
        layoutInflater.inflate(layoutResID, findViewById(R.id.content_frame_layout), true)
    }

    /**
     * Lets the drawer toggle handle the home/hamburger button first; any item it does not consume,
     * and every item when there is no toggle, goes to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (actionBarDrawerToggle == null) {
            return super.onOptionsItemSelected(item)
        }
        return if (actionBarDrawerToggle?.onOptionsItemSelected(item) == true) {
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Called by the profile dialog on confirm; an empty string means that field is left unchanged.
     * Values are saved under keys suffixed with the stored user id, so for id "42" the name goes
     * to "userName_42" and the code to "userArenaID_42".
     */
    override fun onDialogPositiveClick(name: String, arenaID: String) {
        val userPreferencesUtils = UserPreferencesUtils(applicationContext)
        val userNumericId = userPreferencesUtils.getString(USER_ID.value)

        if (name != "") {
            // The name is saved capitalized by StringUtils, while the header below is given the
            // text as entered; the next configureHeaderMenu call shows the saved form.
            userPreferencesUtils.savePreference("userName_$userNumericId",
                StringUtils.capitalizeWords(name))

            val usernameTextView = findViewById<TextView>(R.id.username_textview)
            if (usernameTextView != null) {
                usernameTextView.text = name
            }
        }

        if (arenaID != "") {
            userPreferencesUtils.savePreference("userArenaID_$userNumericId", arenaID)

            val arenaIDTextView = findViewById<TextView>(R.id.arena_id_textview)
            if (arenaIDTextView != null) {
                arenaIDTextView.text = "Arena Code: $arenaID"
            }
        }
    }

    override fun onBackPressed() {
        // The home screen is recognised by a substring match on the class name, so any activity
        // whose local class name contains "HomeActivity" gets the double-press behaviour.
        if (localClassName.contains("HomeActivity")) {
            if (doubleBackToExitPressedOnce) {
                logCustomEvent("double_back_to_exit_execution")
                super.onBackPressed()
                return
            }

            // First press on home: arm the flag, tell the user with a toast and log the alert; the
            // activity stays open.
            this.doubleBackToExitPressedOnce = true
            Toast.makeText(this, resources.getString(R.string.exit_toast), Toast.LENGTH_SHORT).show()
            logCustomEvent("double_back_to_exit_alert")

            // A second back press only exits within this window
            Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000)

        } else {
            // On any other screen, back does not pop to the previous activity but starts Home in a
            // cleared task, so Home becomes the only activity left.
            val intent = Intent (this, HomeActivity::class.java)
            logCustomEvent("back_to_home")
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }
    }

    /**
     * Fills the drawer header (header view 0 of the navigation view) from preferences; it runs on
     * create and again whenever a menu panel opens. Fields whose stored value is empty keep
     * whatever the layout already shows.
     */
    fun configureHeaderMenu() {
        if (findViewById<NavigationView>(R.id.menu_navigation_view) != null) {
            val headerMenu = findViewById<NavigationView>(R.id.menu_navigation_view)
                .getHeaderView(0)
            val profileImageView = headerMenu.findViewById<ImageView>(R.id.profile_picture_imageview)
            val usernameTextView = headerMenu.findViewById<TextView>(R.id.username_textview)
            val arenaIDTextView = headerMenu.findViewById<TextView>(R.id.arena_id_textview)
            val userPreferencesUtils = UserPreferencesUtils(applicationContext)
            val userNumericId = userPreferencesUtils.getString(USER_ID.value)
            val currentProfilePicturePath =
                userPreferencesUtils.getString("userProfilePicturePath_$userNumericId")

            // An empty stored path means no profile picture was chosen, so the image view keeps
            // its default.
            if (currentProfilePicturePath != "") {
                // Converts 100 dp to pixels for the current screen density; at density 2.0 this
                // gives 200, and that value is requested as both width and height when decoding
                // the image.
                val desiredWidthPixel =
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100f, userPreferencesUtils.context.resources.displayMetrics).toInt()
                profileImageView.setImageBitmap(BitmapUtils.decodeImageFromFiles(
                    currentProfilePicturePath, desiredWidthPixel, desiredWidthPixel))
            }

            val currentName = userPreferencesUtils.getString("userName_$userNumericId")
            if (currentName != "") {
                usernameTextView.text = currentName
            }

            val currentArenaID = userPreferencesUtils.getString("userArenaID_$userNumericId")
            if (currentArenaID != "") {
                arenaIDTextView.text = "Arena Code: $currentArenaID"
            }
        }
    }

    /**
     * Open so subclasses can change the drawer setup. It runs only when both the drawer layout and
     * the toggle exist: it attaches the toggle, shows the up/hamburger button, applies item
     * visibility and installs the item click handler.
     */
    open fun configureMenu() {

        val baseDrawerLayout = findViewById<DrawerLayout>(R.id.base_drawer_layout)
        if (baseDrawerLayout != null && actionBarDrawerToggle != null) {
            // The toggle is known to be non-null from the condition above; registering it as a
            // drawer listener keeps the hamburger icon in step with drawer slides.
            baseDrawerLayout.addDrawerListener(actionBarDrawerToggle!!)
            // Matches the toggle's indicator to the drawer's current open or closed state.
            actionBarDrawerToggle?.syncState()

            val actionBar = supportActionBar
            if ( actionBar != null ) {
                actionBar.setDisplayHomeAsUpEnabled(true)
            }

            // Visibility is applied once here, from the flags as they are at creation time; a
            // later flag change shows up only when the activity is created again.
            configureMenuItemsVisibility()

            val navigationViewMenu = findViewById<NavigationView>(R.id.menu_navigation_view)
            if (navigationViewMenu != null) {
                navigationViewMenu.setNavigationItemSelectedListener { item ->
                    if (validateNavigationFromMenuOption(item)) {
                        // Stays null for logout and for any unmatched id, which skips the shared
                        // launch step below.
                        var intent: Intent? = null

                        when (item.itemId) {
                            R.id.item_about -> {
                                intent = Intent(this, AboutActivity::class.java)
                            }
                            R.id.item_competitive_rules -> {
                                intent = Intent(this, CompetitiveRulesActivity::class.java)
                            }
                            R.id.item_decklist_counter -> {
                                intent = Intent(this, DecklistCounterActivity::class.java)
                            }
                            R.id.item_events -> {
                                intent = Intent(this, EventsByFormatActivity::class.java)
                            }
                            R.id.item_home -> {
                                intent = Intent(this, HomeActivity::class.java)
                            }
                            R.id.item_life_counter -> {
                                intent = Intent(this, LifeCounterActivity::class.java)
                            }
                            R.id.item_top_cards -> {
                                intent = Intent(this, TopCardsActivity::class.java)
                            }
                            R.id.item_arena_codes -> {
                                intent = Intent(this, ArenaCodesActivity::class.java)
                            }
                            R.id.item_banned_cards -> {
                                // Banned cards and valid sets both open FormatsActivity, told
                                // apart only by the mode string passed to newIntent.
                                intent = FormatsActivity.newIntent(baseContext, "BANNED_CARDS")
                            }
                            R.id.item_logout -> {
                                // Logout asks for confirmation first; only the positive callback
                                // logs out, stores a LoginActivity intent in this activity's
                                // intent property and starts it in a cleared task. The negative
                                // callback does nothing.
                                DialogUtils.showYesNoDialog(this,
                                    getString(R.string.msg_logout),
                                    getString(R.string.title_alert),
                                    {
                                        logout()
                                        this@BaseMenuActivity.intent = Intent (this, LoginActivity::class.java)
                                        this@BaseMenuActivity.intent.flags =
                                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        startActivity(this@BaseMenuActivity.intent)
                                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out)
                                    },
                                    {}
                                )
                            }
                            R.id.item_metagame -> {
                                intent = Intent(this, MetagameActivity::class.java)
                            }
                            R.id.item_msggroups -> {
                                intent = Intent(this, MsgGroupsActivity::class.java)
                            }
                            R.id.item_mydecks -> {
                                intent = Intent(this, UserDecksActivity::class.java)
                            }
                            R.id.item_notifications -> {
                                intent = Intent(this, NotificationsActivity::class.java)
                            }
                            R.id.item_partners -> {
                                intent = Intent(this, PartnersActivity::class.java)
                            }
                            R.id.item_patreon -> {
                                intent = Intent(this, PatreonsActivity::class.java)
                            }
                            R.id.item_round_calculator -> {
                                intent = Intent(this, RoundCalculatorActivity::class.java)
                            }
                            R.id.item_search_card -> {
                                intent = Intent(this, SearchCardActivity::class.java)
                            }
                            R.id.item_settings -> {
                                intent = Intent(this, SettingsActivity::class.java)
                            }
                            R.id.item_spikes -> {
                                intent = Intent(this, SpikesActivity::class.java)
                            }
                            R.id.item_spoilers -> {
                                intent = Intent(this, SpoilersActivity::class.java)
                            }
                            R.id.item_store_locator -> {
                                intent = Intent(this, StoreLocatorActivity::class.java)
                            }
                            R.id.item_stores -> {
                                intent = Intent(this, StoresActivity::class.java)
                            }
                            R.id.item_tournament_locator -> {
                                intent = Intent(this, TournamentLocatorActivity::class.java)
                            }
                            R.id.item_trade_binder -> {
                                intent = Intent(this, TradeBinderActivity::class.java)
                            }
                            R.id.item_valid_sets -> {
                                intent =  FormatsActivity.newIntent(baseContext, "VALID_SETS")
                            }
                        }

                        if (intent != null) {
                            // Every menu destination starts in a fresh task, and this activity
                            // also finishes, so the back stack never grows from drawer navigation.
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            startActivity(intent)
                            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out)
                            finish()
                        }
                    }
                    // The drawer closes for every tap, including taps that were rejected or only
                    // opened the logout dialog; returning true marks the item as handled.
                    baseDrawerLayout.closeDrawer(GravityCompat.START)
                    true
                }
            }
        }
    }

    /**
     * Sets each drawer item's visibility from a boolean feature flag in preferences. Items not
     * present in the inflated menu are skipped, so a layout may leave out any of them.
     */
    private fun configureMenuItemsVisibility() {
        val userPreferencesUtils = UserPreferencesUtils(applicationContext)

        val menu = findViewById<NavigationView>(R.id.menu_navigation_view)

        if (menu != null) {
            val menuOptions = menu.menu
            if (menuOptions != null) {

                // Each block reads one flag and applies it to one item; the flag names do not
                // always match the item ids (valid sets use LEGAL_SETS, stores use STORE_WEBSITES,
                // spikes use STOCKS, trade binder uses BINDER, competitive rules use BOOK_RULES).
                val currentItemValidSets = userPreferencesUtils.getBoolean(FeatureConfiguration.LEGAL_SETS.value)
                if (menuOptions.findItem(R.id.item_valid_sets) != null) {
                    menuOptions.findItem(R.id.item_valid_sets).isVisible = currentItemValidSets
                }

                val currentItemBannedCards = userPreferencesUtils.getBoolean(FeatureConfiguration.BANNED_CARDS.value)
                if (menuOptions.findItem(R.id.item_banned_cards) != null) {
                    menuOptions.findItem(R.id.item_banned_cards).isVisible = currentItemBannedCards
                }

                val currentItemRoundCalculator = userPreferencesUtils.getBoolean(FeatureConfiguration.ROUND_CALCULATOR.value)
                if (menuOptions.findItem(R.id.item_round_calculator) != null) {
                    menuOptions.findItem(R.id.item_round_calculator).isVisible = currentItemRoundCalculator
                }

                val currentItemTournamentLocator = userPreferencesUtils.getBoolean(FeatureConfiguration.TOURNAMENT_LOCATOR.value)
                if (menuOptions.findItem(R.id.item_tournament_locator) != null) {
                    menuOptions.findItem(R.id.item_tournament_locator).isVisible = currentItemTournamentLocator
                }

                val currentItemPartners = userPreferencesUtils.getBoolean(FeatureConfiguration.PARTNERS.value)
                if (menuOptions.findItem(R.id.item_partners) != null) {
                    menuOptions.findItem(R.id.item_partners).isVisible = currentItemPartners
                }

                val currentItemStores = userPreferencesUtils.getBoolean(FeatureConfiguration.STORE_WEBSITES.value)
                if (menuOptions.findItem(R.id.item_stores) != null) {
                    menuOptions.findItem(R.id.item_stores).isVisible = currentItemStores
                }

                val currentItemLifeCounter = userPreferencesUtils.getBoolean(FeatureConfiguration.LIFE_COUNTER.value)
                if (menuOptions.findItem(R.id.item_life_counter) != null) {
                    menuOptions.findItem(R.id.item_life_counter).isVisible = currentItemLifeCounter
                }

                val currentItemSearchCard = userPreferencesUtils.getBoolean(FeatureConfiguration.CARD_SEARCH.value)
                if (menuOptions.findItem(R.id.item_search_card) != null) {
                    menuOptions.findItem(R.id.item_search_card).isVisible = currentItemSearchCard
                }

                val currentItemSpoilers = userPreferencesUtils.getBoolean(FeatureConfiguration.SPOILERS.value)
                if (menuOptions.findItem(R.id.item_spoilers) != null) {
                    menuOptions.findItem(R.id.item_spoilers).isVisible = currentItemSpoilers
                }

                val currentItemEvents = userPreferencesUtils.getBoolean(FeatureConfiguration.EVENTS.value)
                if (menuOptions.findItem(R.id.item_events) != null) {
                    menuOptions.findItem(R.id.item_events).isVisible = currentItemEvents
                }

                val currentItemMyDecks = userPreferencesUtils.getBoolean(FeatureConfiguration.MY_DECKS.value)
                if (menuOptions.findItem(R.id.item_mydecks) != null) {
                    menuOptions.findItem(R.id.item_mydecks).isVisible = currentItemMyDecks
                }

                val currentItemSpikes = userPreferencesUtils.getBoolean(FeatureConfiguration.STOCKS.value)
                if (menuOptions.findItem(R.id.item_spikes) != null) {
                    menuOptions.findItem(R.id.item_spikes).isVisible = currentItemSpikes
                }

                val currentItemTopCards = userPreferencesUtils.getBoolean(FeatureConfiguration.TOP_CARDS.value)
                if (menuOptions.findItem(R.id.item_top_cards) != null) {
                    menuOptions.findItem(R.id.item_top_cards).isVisible = currentItemTopCards
                }

                val currentItemTradeBinder = userPreferencesUtils.getBoolean(FeatureConfiguration.BINDER.value)
                if (menuOptions.findItem(R.id.item_trade_binder) != null) {
                    menuOptions.findItem(R.id.item_trade_binder).isVisible = currentItemTradeBinder
                }

                val currentItemMetagame = userPreferencesUtils.getBoolean(FeatureConfiguration.METAGAME.value)
                if (menuOptions.findItem(R.id.item_metagame) != null) {
                    menuOptions.findItem(R.id.item_metagame).isVisible = currentItemMetagame
                }

                val currentItemDecklistCounter = userPreferencesUtils.getBoolean(FeatureConfiguration.DECK_LIST_COUNT.value)
                if (menuOptions.findItem(R.id.item_decklist_counter) != null) {
                    menuOptions.findItem(R.id.item_decklist_counter).isVisible = currentItemDecklistCounter
                }

                val currentItemStoreLocator = userPreferencesUtils.getBoolean(FeatureConfiguration.STORE_LOCATOR.value)
                if (menuOptions.findItem(R.id.item_store_locator) != null) {
                    menuOptions.findItem(R.id.item_store_locator).isVisible = currentItemStoreLocator
                }

                // Settings is shown only when its own flag is on and at least one push or
                // news-source option is also on; for example, a true CONFIGURATIONS flag with all
                // ten options false still hides it.
                val currentItemSettings = userPreferencesUtils.getBoolean(FeatureConfiguration.CONFIGURATIONS.value)
                if (menuOptions.findItem(R.id.item_settings) != null) {
                    menuOptions.findItem(R.id.item_settings).isVisible =
                        (currentItemSettings && hasAtLeastOneConfiguration())
                }

                val currentItemNotifications = userPreferencesUtils.getBoolean(FeatureConfiguration.NOTIFICATIONS.value)
                if (menuOptions.findItem(R.id.item_notifications) != null) {
                    menuOptions.findItem(R.id.item_notifications).isVisible = currentItemNotifications
                }

                val currentItemMessageGroups = userPreferencesUtils.getBoolean(FeatureConfiguration.MSG_GROUPS.value)
                if (menuOptions.findItem(R.id.item_msggroups) != null) {
                    menuOptions.findItem(R.id.item_msggroups).isVisible = currentItemMessageGroups
                }

                val currentItemCompetitiveRules = userPreferencesUtils.getBoolean(FeatureConfiguration.BOOK_RULES.value)
                if (menuOptions.findItem(R.id.item_competitive_rules) != null) {
                    menuOptions.findItem(R.id.item_competitive_rules).isVisible = currentItemCompetitiveRules
                }

                val currentItemPatreon = userPreferencesUtils.getBoolean(FeatureConfiguration.PATREON.value)
                if (menuOptions.findItem(R.id.item_patreon) != null) {
                    menuOptions.findItem(R.id.item_patreon).isVisible = currentItemPatreon
                }

                val currentItemArenaCodes = userPreferencesUtils.getBoolean(FeatureConfiguration.ARENA_CODES.value)
                if (menuOptions.findItem(R.id.item_arena_codes) != null) {
                    menuOptions.findItem(R.id.item_arena_codes).isVisible = currentItemArenaCodes
                }
            }
        }
    }

    /**
     * Returns true as soon as any of the four push flags or six news-source flags stored in
     * preferences is true; it is used only to decide whether the settings item is worth showing.
     */
    private fun hasAtLeastOneConfiguration(): Boolean {
        val userPreferencesUtils = UserPreferencesUtils(applicationContext)

        val pushBanneds = userPreferencesUtils.getBoolean(PushConfiguration.BANNEDS.value)
        val pushEvents = userPreferencesUtils.getBoolean(PushConfiguration.EVENTS.value)
        val pushFeeds = userPreferencesUtils.getBoolean(PushConfiguration.FEEDS.value)
        val pushSpoilers = userPreferencesUtils.getBoolean(PushConfiguration.SPOILERS.value)
        val newsCardsRealm = userPreferencesUtils.getBoolean(NewsSourceConfiguration.CARDS_REALM.value)
        val newsChannelFireball =
            userPreferencesUtils.getBoolean(NewsSourceConfiguration.CHANNEL_FIREBALL.value)
        val newsLigaMagic = userPreferencesUtils.getBoolean(NewsSourceConfiguration.LIGAMAGIC.value)
        val newsMtgGoldfish = userPreferencesUtils.getBoolean(NewsSourceConfiguration.MTG_GOLDFISH.value)
        val newsSCG = userPreferencesUtils.getBoolean(NewsSourceConfiguration.SCG.value)
        val newsMYP = userPreferencesUtils.getBoolean(NewsSourceConfiguration.MYP.value)

        return pushBanneds || pushEvents || pushFeeds || pushSpoilers || newsCardsRealm ||
                newsChannelFireball || newsLigaMagic || newsMtgGoldfish || newsSCG || newsMYP
    }

    /**
     * Maps a menu item to the class name of the screen it opens and returns false when the current
     * activity's local class name contains that name. Items with no entry here (logout, banned
     * cards, valid sets) always pass. For example, tapping Spoilers while on SpoilersActivity
     * returns false, while tapping Banned Cards on the formats screen still relaunches it.
     */
    private fun validateNavigationFromMenuOption(item: MenuItem) : Boolean {
        var activity: String? = null
        when (item.itemId) {
            R.id.item_about -> {
                activity = "AboutActivity"
            }
            R.id.item_competitive_rules -> {
                activity = "CompetitiveRulesActivity"
            }
            R.id.item_decklist_counter -> {
                activity = "DecklistCounterActivity"
            }
            R.id.item_events -> {
                activity = "EventsByFormatActivity"
            }
            R.id.item_home -> {
                activity = "HomeActivity"
            }
            R.id.item_life_counter -> {
                activity = "LifeCounterActivity"
            }
            R.id.item_top_cards -> {
                activity = "TopCardsActivity"
            }
            R.id.item_arena_codes -> {
                activity = "ArenaCodesActivity"
            }
            R.id.item_metagame -> {
                activity = "MetagameActivity"
            }
            R.id.item_msggroups -> {
                activity = "MsgGroupsActivity"
            }
            R.id.item_mydecks -> {
                activity = "UserDecksActivity"
            }
            R.id.item_notifications -> {
                activity = "NotificationsActivity"
            }
            R.id.item_partners -> {
                activity = "PartnersActivity"
            }
            R.id.item_patreon -> {
                activity = "PatreonsActivity"
            }
            R.id.item_round_calculator -> {
                activity = "RoundCalculatorActivity"
            }
            R.id.item_search_card -> {
                activity = "SearchCardActivity"
            }
            R.id.item_settings -> {
                activity = "SettingsActivity"
            }
            R.id.item_spikes -> {
                activity = "SpikesActivity"
            }
            R.id.item_spoilers -> {
                activity = "SpoilersActivity"
            }
            R.id.item_store_locator -> {
                activity = "StoreLocatorActivity"
            }
            R.id.item_stores -> {
                activity = "StoresActivity"
            }
            R.id.item_tournament_locator -> {
                activity = "TournamentLocatorActivity"
            }
            R.id.item_trade_binder -> {
                activity = "TradeBinderActivity"
            }
        }

        return activity == null || !this.localClassName.contains(activity)
    }

    /**
     * Passes the cancel event on to the default implementation in DataProfileDialogListener;
     * Kotlin needs the interface named in the super call.
     */
    override fun onDialogNegativeClick() {
        super<DataProfileDialogListener>.onDialogNegativeClick()
    }

    /**
     * Opens the profile dialog pre-filled with the name and arena code stored for the current user
     * id; a confirm comes back through onDialogPositiveClick, which saves the new values and
     * updates the header.
     */
    fun showDataProfileDialog(view: View) {
        val dialogFragment = DataProfileDialogFragment()
        val userPreferencesUtils = UserPreferencesUtils(applicationContext)
        val userNumericId = userPreferencesUtils.getString(USER_ID.value)
        dialogFragment.actualName = userPreferencesUtils.getString("userName_$userNumericId")
        dialogFragment.actualArenaID = userPreferencesUtils.getString("userArenaID_$userNumericId")
        logCustomEvent("change_userinfo")
        dialogFragment.show(supportFragmentManager, "data_profile")
    }

    /**
     * Results are passed on only when an Intent came back and a PhotoUtils is set; a result with
     * null data never reaches PhotoUtils.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data != null && photoUtils != null) {
            photoUtils!!.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Permission results are always passed on to PhotoUtils when one is set, after the framework
     * has handled them.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
        grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (photoUtils != null) {
            photoUtils!!.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
