/*
 * Keeps the app's locally stored switches in step with remote configuration, and seeds first-run
 * defaults for push topics, feed filters and search language. Every write goes through a fresh
 * UserPreferencesUtils built from the shared context. loadConfigurations first resets the fetched
 * keys to false and then issues four callback-based fetches, each of which overwrites its own
 * group of keys when it answers. A maintenance listener is registered at construction and keeps
 * writing the maintenance flag for as long as the listener reports values. The check* methods only
 * write keys that are absent, so a choice the user has already stored is never overwritten by
 * them.
 */
package br.com.pelrivo.viewModel

import android.content.Context

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import br.com.pelrivo.data.firebase.Configurations
import br.com.pelrivo.data.firebase.Features
import br.com.pelrivo.data.firebase.FeedsVisibilityByFont
import br.com.pelrivo.data.firebase.GenericData
import br.com.pelrivo.data.firebase.Toolbox
import br.com.pelrivo.model.general.configurations.FeatureConfiguration
import br.com.pelrivo.model.general.configurations.FeedConfiguration
import br.com.pelrivo.model.general.configurations.FeedFilterConfiguration
import br.com.pelrivo.model.general.configurations.NewsSourceConfiguration
import br.com.pelrivo.model.general.configurations.PushConfiguration
import br.com.pelrivo.model.general.configurations.ToolboxConfiguration
import br.com.pelrivo.model.general.configurations.UserConfiguration
import br.com.pelrivo.utils.LanguageUtils
import br.com.pelrivo.utils.UserPreferencesUtils

import com.google.firebase.messaging.FirebaseMessaging

/**
 * Open base for view models that need preference access; the Context it receives is used by every
 * method to build a preference helper, so it must stay valid for as long as the view model and its
 * pending callbacks live.
 */
open class BaseViewModel(
    val context: Context
): ViewModel() {

    /**
     * Declared above the init block on purpose: Kotlin runs property initializers and init blocks
     * in source order, so moving this below the init block would leave it unset when
     * listenToMaintenance dereferences it.
     */
    var genericData: GenericData = GenericData()
    /**
     * Set to true only from the Features callback, so observers learn that the feature flags
     * arrived; it does not wait for the Configurations, Toolbox or FeedsVisibilityByFont
     * callbacks, whose keys may still be false at that moment.
     */
    val configurationsLoaded = MutableLiveData<Boolean>()

    /**
     * Registers the maintenance listener as soon as the view model is built, so the stored
     * maintenance flag follows every value the listener delivers, independent of whether
     * loadConfigurations is ever called.
     */
    init {
        listenToMaintenance {
            // A new helper is created for each reported value; the write simply replaces the
            // previous flag, so the most recent report wins.
            UserPreferencesUtils(context = context).savePreference(
                key = FeatureConfiguration.MAINTENANCE.value,
                value = it
            )
        }
    }

    /**
     * Seeds the four push preferences on first run and subscribes to the matching
     * language-suffixed topics, then always resets the general topic to the device language; for
     * device language "es" a fresh install ends up requesting "spoilers_es", "banneds_es",
     * "events_all_es", "news_all_es" and "general_es".
     */
    fun checkDefaultPushConfiguration() {
        val language = LanguageUtils.deviceLanguage
        val userPreferences = UserPreferencesUtils(context = context)

        // The check is for presence, not for true: once the key exists, even with false, neither
        // the preference nor the topic subscription is touched again, so a user who opted out
        // stays opted out.
        if (!userPreferences.contains(UserConfiguration.PUSH_SPOILERS.value)) {
            userPreferences.savePreference(
                key = UserConfiguration.PUSH_SPOILERS.value,
                value = true
            )
            // The subscription happens only in the same branch that first writes the preference,
            // which keeps the stored flag and the topic in step on first run.
            FirebaseMessaging.getInstance().subscribeToTopic("spoilers_${language}");
        }

        if (!userPreferences.contains(UserConfiguration.PUSH_BANNEDS.value)) {
            userPreferences.savePreference(
                key = UserConfiguration.PUSH_BANNEDS.value,
                value = true
            )
            FirebaseMessaging.getInstance().subscribeToTopic("banneds_${language}");
        }

        if (!userPreferences.contains(UserConfiguration.PUSH_TOP8.value)) {
            userPreferences.savePreference(
                key = UserConfiguration.PUSH_TOP8.value,
                value = true
            )
            FirebaseMessaging.getInstance().subscribeToTopic("events_all_${language}");
        }

        if (!userPreferences.contains(UserConfiguration.PUSH_FEED.value)) {
            userPreferences.savePreference(
                key = UserConfiguration.PUSH_FEED.value,
                value = true
            )
            FirebaseMessaging.getInstance().subscribeToTopic("news_all_${language}");
        }

        // Runs on every call, unlike the blocks above; the three known general topics are dropped
        // first and then the one for the current language is requested, so after a language change
        // only the new general topic is asked for among these three; when the language is "br",
        // "es" or "en", its own topic appears in both an unsubscribe and the final subscribe.
        FirebaseMessaging.getInstance().apply {
            unsubscribeFromTopic("general_br")
            unsubscribeFromTopic("general_es")
            unsubscribeFromTopic("general_en")
            subscribeToTopic("general_${language}");
        }
    }

    /**
     * Defaults each of the six feed-filter preferences to true when it has never been stored;
     * existing values, including false, are kept, so calling this repeatedly is harmless.
     */
    fun checkDefaultPreferences() {
        val userPreferences = UserPreferencesUtils(context = context)
        if (!userPreferences.contains(FeedFilterConfiguration.LIGAMAGIC.value)) userPreferences.savePreference(key = FeedFilterConfiguration.LIGAMAGIC.value, value = true)
        if (!userPreferences.contains(FeedFilterConfiguration.MTG_GOLDFISH.value)) userPreferences.savePreference(key = FeedFilterConfiguration.MTG_GOLDFISH.value, value = true)
        if (!userPreferences.contains(FeedFilterConfiguration.CARDS_REALM.value)) userPreferences.savePreference(key = FeedFilterConfiguration.CARDS_REALM.value, value = true)
        if (!userPreferences.contains(FeedFilterConfiguration.SCG.value)) userPreferences.savePreference(key = FeedFilterConfiguration.SCG.value, value = true)
        if (!userPreferences.contains(FeedFilterConfiguration.CHANNEL_FIREBALL.value)) userPreferences.savePreference(key = FeedFilterConfiguration.CHANNEL_FIREBALL.value, value = true)
        if (!userPreferences.contains(FeedFilterConfiguration.MYP.value)) userPreferences.savePreference(key = FeedFilterConfiguration.MYP.value, value = true)
    }

    /**
     * Stores a starting search language only when none exists, so a language the user picked later
     * is never replaced.
     */
    fun checkDefaultSearchLanguage() {
        val userPreferences = UserPreferencesUtils(context = context)

        if (!userPreferences.contains(UserConfiguration.CURRENT_SEARCH_LANGUAGE.value)) {
            val deviceLanguage = LanguageUtils.deviceLanguage
            // The device language code "br" is mapped to "pt" for search; any other code passes
            // through unchanged, e.g. "en" stays "en" and "es" stays "es".
            val defaultLanguage = if (deviceLanguage == "br") "pt" else deviceLanguage
            userPreferences.savePreference(key = UserConfiguration.CURRENT_SEARCH_LANGUAGE.value, value = defaultLanguage)
        }
    }

    /**
     * Refreshes all remotely controlled switches; the reset runs synchronously before the fetches
     * start, so readers see everything disabled until each callback writes its group, and a group
     * whose callback never arrives stays false.
     */
    fun loadConfigurations() {
        // Must run before the fetches are started: if a callback answered before the reset, its
        // fresh values would be overwritten with false.
        clearConfigurations()
        val userPreferences = UserPreferencesUtils(context = context)

        // Fills the news-source and push groups plus the search-language visibility flag from one
        // result object.
        Configurations().getConfigurations { result ->
            userPreferences.savePreference(key = NewsSourceConfiguration.CARDS_REALM.value, value = result.newsSource.cardsRealm)
            userPreferences.savePreference(key = NewsSourceConfiguration.CHANNEL_FIREBALL.value, value = result.newsSource.channelFB)
            userPreferences.savePreference(key = NewsSourceConfiguration.LIGAMAGIC.value, value = result.newsSource.ligamagic)
            userPreferences.savePreference(key = NewsSourceConfiguration.MTG_GOLDFISH.value, value = result.newsSource.mtgGoldfish)
            userPreferences.savePreference(key = NewsSourceConfiguration.SCG.value, value = result.newsSource.scg)
            userPreferences.savePreference(key = NewsSourceConfiguration.MYP.value, value = result.newsSource.mypCards)

            userPreferences.savePreference(key = PushConfiguration.BANNEDS.value, value = result.notifications.showBanneds)
            userPreferences.savePreference(key = PushConfiguration.EVENTS.value, value = result.notifications.showEvents)
            userPreferences.savePreference(key = PushConfiguration.FEEDS.value, value = result.notifications.showFeeds)
            userPreferences.savePreference(key = PushConfiguration.SPOILERS.value, value = result.notifications.showSpoilers)

            // This key is not part of clearConfigurations, so unlike the other keys it keeps its
            // previous value until this callback replaces it.
            userPreferences.savePreference(key = UserConfiguration.SHOW_SEARCH_LANGUAGE.value, value = result.searchLanguageSelection)
        }

        // Fills the eight toolbox switches; every key written here is reset to false by
        // clearConfigurations.
        Toolbox().getConfiguration { result ->
            userPreferences.savePreference(key = ToolboxConfiguration.BUY.value, value = result.buy)
            userPreferences.savePreference(key = ToolboxConfiguration.CUBE_COBRA.value, value = result.cubeCobra)
            userPreferences.savePreference(key = ToolboxConfiguration.DECK_STATS.value, value = result.deckStats)
            userPreferences.savePreference(key = ToolboxConfiguration.DOWNLOAD.value, value = result.download)
            userPreferences.savePreference(key = ToolboxConfiguration.EDH_REC.value, value = result.edhRec)
            userPreferences.savePreference(key = ToolboxConfiguration.GATHERER.value, value = result.gatherer)
            userPreferences.savePreference(key = ToolboxConfiguration.MTG_TOP8.value, value = result.mtgTop8)
            userPreferences.savePreference(key = ToolboxConfiguration.TCG_PLAYER.value, value = result.tcgPlayer)
        }

        // Fills the six per-source feed visibility switches, which use FeedConfiguration keys,
        // separate from the FeedFilterConfiguration keys that checkDefaultPreferences seeds and
        // from the NewsSourceConfiguration keys written above.
        FeedsVisibilityByFont().getConfiguration { result ->
            userPreferences.savePreference(key = FeedConfiguration.CARDS_REALM.value, value = result.cardsRealm)
            userPreferences.savePreference(key = FeedConfiguration.CHANNEL_FB.value, value = result.channelFB)
            userPreferences.savePreference(key = FeedConfiguration.LIGAMAGIC.value, value = result.ligamagic)
            userPreferences.savePreference(key = FeedConfiguration.MTG_GOLDFISH.value, value = result.mtgGoldfish)
            userPreferences.savePreference(key = FeedConfiguration.SCG.value, value = result.scg)
            userPreferences.savePreference(key = FeedConfiguration.MYP.value, value = result.myp)
        }

        // Writes every feature flag from the Features result and is the only callback that signals
        // completion through configurationsLoaded.
        Features().getConfiguration { result ->
            userPreferences.savePreference(key = FeatureConfiguration.BANNED_CARDS.value, value = result.bannedCards)
            userPreferences.savePreference(key = FeatureConfiguration.BINDER.value, value = result.binder)
            userPreferences.savePreference(key = FeatureConfiguration.DECK_ANALYTICS.value, value = result.deckAnalytics)
            userPreferences.savePreference(key = FeatureConfiguration.DECK_NOTES.value, value = result.deckNotes)
            userPreferences.savePreference(key = FeatureConfiguration.DECK_SHEET.value, value = result.deckSheet)
            userPreferences.savePreference(key = FeatureConfiguration.DECK_SIMULATOR.value, value = result.deckSimulator)
            userPreferences.savePreference(key = FeatureConfiguration.DECK_VISUAL_VIEW.value, value = result.deckVisualView)
            userPreferences.savePreference(key = FeatureConfiguration.LEGAL_SETS.value, value = result.legalSets)
            userPreferences.savePreference(key = FeatureConfiguration.MY_DECKS.value, value = result.myDecks)
            userPreferences.savePreference(key = FeatureConfiguration.STOCKS.value, value = result.stocks)
            userPreferences.savePreference(key = FeatureConfiguration.TOP_CARDS.value, value = result.topCards)
            userPreferences.savePreference(key = FeatureConfiguration.PARTNERS.value, value = result.partners)
            userPreferences.savePreference(key = FeatureConfiguration.ROUND_CALCULATOR.value, value = result.roundCalculator)
            userPreferences.savePreference(key = FeatureConfiguration.SPOILERS.value, value = result.spoilers)
            userPreferences.savePreference(key = FeatureConfiguration.SPOILER_LIST.value, value = result.spoilerList)
            userPreferences.savePreference(key = FeatureConfiguration.EVENTS.value, value = result.events)
            userPreferences.savePreference(key = FeatureConfiguration.STORE_LOCATOR.value, value = result.storeLocator)
            userPreferences.savePreference(key = FeatureConfiguration.STORE_WEBSITES.value, value = result.storeWebsites)
            userPreferences.savePreference(key = FeatureConfiguration.TOURNAMENT_LOCATOR.value, value = result.tournamentLocator)
            userPreferences.savePreference(key = FeatureConfiguration.WORLD_TRADER.value, value = result.worldTrader)
            userPreferences.savePreference(key = FeatureConfiguration.LIFE_COUNTER.value, value = result.lifeCounter)
            userPreferences.savePreference(key = FeatureConfiguration.CARD_SEARCH.value, value = result.cardSearch)
            userPreferences.savePreference(key = FeatureConfiguration.GOOGLE_SIGN_IN.value, value = result.googleSignIn)
            // The maintenance flag is written both here and by the listener set up in init, and
            // set to false by clearConfigurations; whichever of these writes happens last is the
            // value readers see.
            userPreferences.savePreference(key = FeatureConfiguration.MAINTENANCE.value, value = result.maintenance)
            userPreferences.savePreference(key = FeatureConfiguration.TCG_PRICE.value, value = result.tcgPrice)
            userPreferences.savePreference(key = FeatureConfiguration.METAGAME.value, value = result.metagame)
            userPreferences.savePreference(key = FeatureConfiguration.DECK_LIST_COUNT.value, value = result.decklistCount)
            userPreferences.savePreference(key = FeatureConfiguration.DECK_NAME_CHANGE.value, value = result.deckNameChange)
            userPreferences.savePreference(key = FeatureConfiguration.DECK_DUPLICATE.value, value = result.deckDuplicate)
            userPreferences.savePreference(key = FeatureConfiguration.EXPORT_MY_DECKS.value, value = result.exportMyDecks)
            userPreferences.savePreference(key = FeatureConfiguration.EXPORT_ARENA.value, value = result.exportArena)
            userPreferences.savePreference(key = FeatureConfiguration.EXPORT_MOL.value, value = result.exportMol)
            userPreferences.savePreference(key = FeatureConfiguration.CONFIGURATIONS.value, value = result.configurations)
            userPreferences.savePreference(key = FeatureConfiguration.NOTIFICATIONS.value, value = result.notifications)
            userPreferences.savePreference(key = FeatureConfiguration.MSG_GROUPS.value, value = result.msgGroups)
            userPreferences.savePreference(key = FeatureConfiguration.BOOK_RULES.value, value = result.bookRules)
            userPreferences.savePreference(key = FeatureConfiguration.PREVIEW.value, value = result.preview)
            userPreferences.savePreference(key = FeatureConfiguration.STORE_BANNERS.value, value = result.storeBanners)
            userPreferences.savePreference(key = FeatureConfiguration.PATREON.value, value = result.patreons)
            userPreferences.savePreference(key = FeatureConfiguration.ARENA_CODES.value, value = result.arenaCodes)
            // postValue is used rather than setValue, so the value can be posted from whatever
            // thread runs the callback; LiveData delivers it later on the main thread, and several
            // quick posts may reach observers as one.
            configurationsLoaded.postValue(true)
        }
    }

    /**
     * Thin private wrapper that forwards each boolean from genericData to the caller's callback;
     * it is called once, from init.
     */
    private fun listenToMaintenance(callback: (enabled: Boolean) -> Unit) {
        genericData.listenToMaintenance {
            callback(it)
        }
    }

    /**
     * Writes false under every key that the four loaders in loadConfigurations write, except the
     * search-language visibility flag, so a maintainer adding a key to a loader should add its
     * reset here too or it will keep a stale value between refreshes.
     */
    private fun clearConfigurations() {
        val userPreferences = UserPreferencesUtils(context = context)

        // Feature flags, in the same set the Features callback writes, so that no feature appears
        // enabled while the refresh is in flight.
        userPreferences.savePreference(key = FeatureConfiguration.BANNED_CARDS.value, value = false)
        userPreferences.savePreference(key = FeatureConfiguration.BINDER.value, value = false)
        userPreferences.savePreference(key = FeatureConfiguration.DECK_ANALYTICS.value, value = false)
        userPreferences.savePreference(key = FeatureConfiguration.DECK_NOTES.value, value = false)
        userPreferences.savePreference(key = FeatureConfiguration.DECK_SHEET.value, value = false)
        userPreferences.savePreference(key = FeatureConfiguration.DECK_SIMULATOR.value, value = false)
        userPreferences.savePreference(key = FeatureConfiguration.DECK_VISUAL_VIEW.value, value = false)
        userPreferences.savePreference(key = FeatureConfiguration.LEGAL_SETS.value, value = false)
        userPreferences.savePreference(key = FeatureConfiguration.MY_DECKS.value, value = false)
        userPreferences.savePreference(key = FeatureConfiguration.STOCKS.value, value = false)
        userPreferences.savePreference(key = FeatureConfiguration.TOP_CARDS.value, value = false)
        userPreferences.savePreference(key = FeatureConfiguration.PARTNERS.value, value = false)
        userPreferences.savePreference(key = FeatureConfiguration.ROUND_CALCULATOR.value, value = false)
        userPreferences.savePreference(key = FeatureConfiguration.SPOILERS.value, value = false)
        userPreferences.savePreference(key = FeatureConfiguration.SPOILER_LIST.value, value = false)
        userPreferences.savePreference(key = FeatureConfiguration.EVENTS.value, value = false)
        userPreferences.savePreference(key = FeatureConfiguration.STORE_LOCATOR.value, value = false)
        userPreferences.savePreference(key = FeatureConfiguration.STORE_WEBSITES.value, value = false)
        userPreferences.savePreference(key = FeatureConfiguration.TOURNAMENT_LOCATOR.value, value = false)
        userPreferences.savePreference(key = FeatureConfiguration.WORLD_TRADER.value, value = false)
        userPreferences.savePreference(key = FeatureConfiguration.LIFE_COUNTER.value, value = false)
        userPreferences.savePreference(key = FeatureConfiguration.CARD_SEARCH.value, value = false)
        userPreferences.savePreference(key = FeatureConfiguration.GOOGLE_SIGN_IN.value, value = false)
        // Resetting maintenance to false lets features read as not in maintenance until the
        // Features callback or the maintenance listener writes a newer value.
        userPreferences.savePreference(key = FeatureConfiguration.MAINTENANCE.value, value = false)
        userPreferences.savePreference(key = FeatureConfiguration.TCG_PRICE.value, value = false)
        userPreferences.savePreference(key = FeatureConfiguration.METAGAME.value, value = false)
        userPreferences.savePreference(key = FeatureConfiguration.DECK_LIST_COUNT.value, value = false)
        userPreferences.savePreference(key = FeatureConfiguration.DECK_NAME_CHANGE.value, value = false)
        userPreferences.savePreference(key = FeatureConfiguration.DECK_DUPLICATE.value, value = false)
        userPreferences.savePreference(key = FeatureConfiguration.EXPORT_MY_DECKS.value, value = false)
        userPreferences.savePreference(key = FeatureConfiguration.EXPORT_ARENA.value, value = false)
        userPreferences.savePreference(key = FeatureConfiguration.EXPORT_MOL.value, value = false)
        userPreferences.savePreference(key = FeatureConfiguration.CONFIGURATIONS.value, value = false)
        userPreferences.savePreference(key = FeatureConfiguration.NOTIFICATIONS.value, value = false)
        userPreferences.savePreference(key = FeatureConfiguration.MSG_GROUPS.value, value = false)
        userPreferences.savePreference(key = FeatureConfiguration.BOOK_RULES.value, value = false)
        userPreferences.savePreference(key = FeatureConfiguration.STORE_BANNERS.value, value = false)
        userPreferences.savePreference(key = FeatureConfiguration.PREVIEW.value, value = false)
        userPreferences.savePreference(key = FeatureConfiguration.PATREON.value, value = false)
        userPreferences.savePreference(key = FeatureConfiguration.ARENA_CODES.value, value = false)

        // Toolbox switches, matching the eight keys written by the Toolbox callback.
        userPreferences.savePreference(key = ToolboxConfiguration.BUY.value, value = false)
        userPreferences.savePreference(key = ToolboxConfiguration.CUBE_COBRA.value, value = false)
        userPreferences.savePreference(key = ToolboxConfiguration.DECK_STATS.value, value = false)
        userPreferences.savePreference(key = ToolboxConfiguration.DOWNLOAD.value, value = false)
        userPreferences.savePreference(key = ToolboxConfiguration.EDH_REC.value, value = false)
        userPreferences.savePreference(key = ToolboxConfiguration.GATHERER.value, value = false)
        userPreferences.savePreference(key = ToolboxConfiguration.MTG_TOP8.value, value = false)
        userPreferences.savePreference(key = ToolboxConfiguration.TCG_PLAYER.value, value = false)

        // Feed visibility switches, matching the FeedsVisibilityByFont callback.
        userPreferences.savePreference(key = FeedConfiguration.CARDS_REALM.value, value = false)
        userPreferences.savePreference(key = FeedConfiguration.CHANNEL_FB.value, value = false)
        userPreferences.savePreference(key = FeedConfiguration.LIGAMAGIC.value, value = false)
        userPreferences.savePreference(key = FeedConfiguration.MTG_GOLDFISH.value, value = false)
        userPreferences.savePreference(key = FeedConfiguration.SCG.value, value = false)
        userPreferences.savePreference(key = FeedConfiguration.MYP.value, value = false)

        // News-source switches, matching the first six writes of the Configurations callback.
        userPreferences.savePreference(key = NewsSourceConfiguration.CARDS_REALM.value, value = false)
        userPreferences.savePreference(key = NewsSourceConfiguration.CHANNEL_FIREBALL.value, value = false)
        userPreferences.savePreference(key = NewsSourceConfiguration.LIGAMAGIC.value, value = false)
        userPreferences.savePreference(key = NewsSourceConfiguration.MTG_GOLDFISH.value, value = false)
        userPreferences.savePreference(key = NewsSourceConfiguration.SCG.value, value = false)
        userPreferences.savePreference(key = NewsSourceConfiguration.MYP.value, value = false)

        // Push switches, matching the four notification writes of the Configurations callback;
        // these are separate from the UserConfiguration push keys that
        // checkDefaultPushConfiguration seeds, so resetting them leaves the user's own push
        // choices and topic subscriptions untouched.
        userPreferences.savePreference(key = PushConfiguration.BANNEDS.value, value = false)
        userPreferences.savePreference(key = PushConfiguration.EVENTS.value, value = false)
        userPreferences.savePreference(key = PushConfiguration.FEEDS.value, value = false)
        userPreferences.savePreference(key = PushConfiguration.SPOILERS.value, value = false)
    }
}
