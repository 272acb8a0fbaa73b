/*
 * Builds the home screen's item list and drives the chain of loads behind it. loadData starts with
 * spoilers, the optional preview, banners or feeds, depending on feature flags in user
 * preferences. The success and failure callbacks of each earlier step both move on to the next
 * step, so feeds are requested even when spoilers or banners fail. Feeds are paged with the cursor
 * lastKeyFeeds and cut down to enabled stores, and optionally to selected sources. They collect in
 * feeds, and the outcome is announced through posted LiveData flags. getData then reads the shared
 * spoiler, banners and feeds to build the header, spoiler, banner, title and news items.
 */
package br.com.pelrivo.viewModel

import android.annotation.SuppressLint
import android.content.Context
import androidx.lifecycle.MutableLiveData
import br.com.pelrivo.R
import br.com.pelrivo.data.firebase.Banner
import br.com.pelrivo.data.firebase.Feed
import br.com.pelrivo.data.firebase.Preview
import br.com.pelrivo.data.firebase.Spoiler
import br.com.pelrivo.model.firebase.Banner as HomeBanner
import br.com.pelrivo.model.firebase.Feed as HomeFeed
import br.com.pelrivo.model.firebase.Preview as HomePreview
import br.com.pelrivo.model.firebase.Spoiler as HomeSpoiler
import br.com.pelrivo.model.general.configurations.FeatureConfiguration
import br.com.pelrivo.model.general.configurations.FeedConfiguration
import br.com.pelrivo.model.general.configurations.FeedFilterConfiguration
import br.com.pelrivo.model.general.configurations.UserConfiguration
import br.com.pelrivo.model.general.homeData.BannersHome
import br.com.pelrivo.model.general.homeData.FeedHome
import br.com.pelrivo.model.general.homeData.HeaderHome
import br.com.pelrivo.model.general.homeData.IHomeItems
import br.com.pelrivo.model.general.homeData.SpoilersHome
import br.com.pelrivo.model.general.homeData.TitleHome
import br.com.pelrivo.utils.LanguageUtils
import br.com.pelrivo.utils.UserPreferencesUtils
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Keeps the home state between loads. spoiler and preview are set by loadSpoilers and read by
 * getData, titleSpoiler and validateNeedsToShowPreview.
 */
class HomeViewModel(context: Context) : BaseViewModel(context) {

    var spoiler: HomeSpoiler? = null
    var preview: HomePreview? = null

    /**
     * Cursor of the last page returned by the feed source. It is null before the first load, and
     * loadMoreItems passes it to feedData.list to fetch the next page.
     */
    private var lastKeyFeeds: String? = null
    private val feedData: Feed = Feed()
    private val spoilerData: Spoiler = Spoiler()
    private val previewData: Preview = Preview()
    private val bannerData = Banner()
    /**
     * Feed items added across pages. Only filter and clearFilter clear it. loadFeeds and
     * loadMoreItems only append to it.
     */
    private var feeds: MutableList<HomeFeed> = mutableListOf()
    private var banners: MutableList<HomeBanner> = mutableListOf()
    /**
     * When it is non-empty, only feeds whose storeName is in this list are kept. filter stores the
     * caller's list itself, not a copy.
     */
    private var selectedSourceItems = arrayListOf<String>()
    private val userPreferences = UserPreferencesUtils(context)

    /**
     * feedsAdded follows a first unfiltered page or a loading page, feedsUpdated follows a later
     * page, and feedsFiltered follows a filtered load. All flags are set with postValue from data
     * callbacks.
     */
    val feedsAdded = MutableLiveData<Boolean>()
    val feedsUpdated = MutableLiveData<Boolean>()
    val feedsFiltered = MutableLiveData<Boolean>()
    val homeErrorMessage = MutableLiveData<String>()
    val appLastVersion = MutableLiveData<String>()

    var showPreview: MutableLiveData<Boolean> = MutableLiveData()

    val loadingVisibility = MutableLiveData<Boolean>()


    /**
     * Spoilers take precedence over banners, and banners over plain feeds. Later steps run from
     * the callbacks of earlier ones, so this one call starts the whole chain.
     */
    fun loadData() {
        val isSpoilerActive = userPreferences.getBoolean(FeatureConfiguration.SPOILER_LIST.value)
        val isBannerActive = userPreferences.getBoolean(FeatureConfiguration.STORE_BANNERS.value)
        if (isSpoilerActive) {
            loadSpoilers()
        } else if (isBannerActive) {
            loadBanners()
        } else {
            loadFeeds()
        }
    }

    /**
     * The preview code is stored under last_preview_code, so showPreview is posted once per
     * distinct code. Nothing happens when preview or its code is null.
     */
    fun validateNeedsToShowPreview() {
        preview?.code?.let { code ->
            if (userPreferences.getString("last_preview_code") != code) {
                showPreview.postValue(true)
                userPreferences.savePreference("last_preview_code", code)
            }
        }
    }

    /**
     * Items come in this order: header, then the optional spoiler title and card, optional
     * banners, the news title, and one FeedHome per stored feed.
     */
    fun getData(): List<IHomeItems> {
        val result = mutableListOf<IHomeItems>()

        val showSpoilerListPreference       = userPreferences.getBoolean(FeatureConfiguration.SPOILER_LIST.value)
        val useStoreBannersPreference       = userPreferences.getBoolean(FeatureConfiguration.STORE_BANNERS.value)
        val showPatreonPreference           = userPreferences.getBoolean(FeatureConfiguration.PATREON.value)
        // A non-empty patreon tier counts as the user already having a tier.
        val showPatreon                     = userPreferences.getString(UserConfiguration.PATREON_TIER.value).isNotEmpty()

        // header
        val header = HeaderHome()
        result.add(header)

        // spoiler
        spoiler?.takeIf { showSpoilerListPreference }?.let { spoiler ->

            val spoilerDate = spoiler.releaseDate
            // With a release date, the title depends on whether that date is in the future.
            // Without one, the revealed/total count title is used.
            if (spoilerDate != "") {
                // Expects yyyy-MM-dd. For example, "2030-01-15" parses to a future date and leads
                // to the count title. A string in another form makes parse throw ParseException.
                @SuppressLint("SimpleDateFormat") val formattedDate = SimpleDateFormat("yyyy-MM-dd").parse(spoilerDate)
                val currentDate = Date()

                val titleSpoiler = titleSpoiler(formattedDate, currentDate)
                val spoilerTitle = TitleHome(titleSpoiler)

                result.add(spoilerTitle)
                val spoilerHome = SpoilersHome(spoiler)
                result.add(spoilerHome)
            } else {
                val spoilerTitle = TitleHome("Spoiler ${spoiler.editionName} - ${spoiler.quantityCardsRevealed}/${spoiler.quantityCards}")

                result.add(spoilerTitle)
                val spoilerHome = SpoilersHome(spoiler)
                result.add(spoilerHome)
            }
        }

        // banners
        if (showPatreon || !showPatreonPreference) {
            banners.removeAll { banner ->
                banner.url == "https://www.patreon.com/sample-creator"
            }
        }

        if (banners.size > 0 && useStoreBannersPreference) {
            val bannersHome = BannersHome(banners)
            result.add(bannersHome)
        }


        // news title
        val newsTitle = TitleHome(context.getString(R.string.home_feeds_title))
        result.add(newsTitle)

        // news
        for (feed in feeds) {
            val newsHome = FeedHome(feed)
            result.add(newsHome)
        }

        return result
    }

    /**
     * A future release gives "Spoiler <edition> - <revealed>/<total>", for example "Spoiler X -
     * 120/280". A past or current date gives title_last_edition formatted with the edition name.
     */
    private fun titleSpoiler(formattedDate: Date?, currentDate: Date): String {
        return if (formattedDate!!.after(currentDate)) {
            "Spoiler ${spoiler?.editionName} - ${spoiler?.quantityCardsRevealed}/${spoiler?.quantityCards}"
        } else {
            String.format(context.getString(R.string.title_last_edition), spoiler?.editionName)
        }
    }

    /**
     * Looks up the item by equals and returns null instead of -1 when it is absent.
     */
    fun getIndex(item: HomeFeed) : Int?{

        val location = feeds.indexOf(item)
        return if (location == -1){
            null
        } else {
            location
        }
    }

    /**
     * Requests 31 items from lastKeyFeeds, where loadFeeds requests 30. If the url of the new
     * page's first item matches the last stored feed, that stored feed is removed before the page
     * is added, so the overlapping item appears once.
     */
    fun loadMoreItems(isFiltering: Boolean, isLoading: Boolean) {
        feedData.list(lastKeyFeeds, 31, { feedList, lastKey ->
            loadingVisibility.postValue(false)
            // The page starts at the cursor itself once no older feed is left.
            val olderFeedsLeft = lastKey != lastKeyFeeds
            // The cursor moves forward before filtering, so the recursive call below fetches the
            // following page.
            lastKeyFeeds = lastKey
            feedList.firstOrNull()?.let { removeLast(it.url) }
            val validFeedList = removeDisabledStores(feedList)
            if (selectedSourceItems.size > 0) {
                feeds.addAll(doFilter(validFeedList))
                // With a source filter active and nothing kept so far, the next page is requested
                // so the filtered list does not stay empty, until no older feed is left.
                if (feeds.size == 0 && olderFeedsLeft) {
                    loadMoreItems(isFiltering, isLoading)
                } else {
                    // isFiltering is checked first, then isLoading. For example, (false, true)
                    // posts feedsAdded and (false, false) posts feedsUpdated.
                    if (isFiltering) {
                        feedsFiltered.postValue(true)
                    } else {
                        if (isLoading) {
                            feedsAdded.postValue(true)
                        } else {
                            feedsUpdated.postValue(true)
                        }
                    }
                }
            } else {
                // Without a source filter, every page here ends in feedsUpdated, whatever the two
                // flags say.
                feeds.addAll(validFeedList)
                feedsUpdated.postValue(true)
            }
        }, {
            homeErrorMessage.postValue("Ocorreu um erro na listagem de feeds.")
        })
    }

    /**
     * Drops all stored feeds and reloads from the first page with the new selection.
     */
    fun filter(selectedItems: ArrayList<String>) {
        selectedSourceItems = selectedItems
        feeds.clear()
        loadFeeds()
    }

    fun clearFilter() {
        feeds.clear()
        selectedSourceItems.clear()
        loadFeeds()
    }

    fun updateFeedCount(feed: HomeFeed) {
        feedData.updateCount(feed)
    }

    /**
     * Banner counts are keyed by the device language, the same key used to list the banners.
     */
    fun updateBannerCount(banner: HomeBanner) {
        bannerData.updateCount(LanguageUtils.deviceLanguage, banner)
    }

    /**
     * Posts the remote version string. Errors are ignored, so appLastVersion keeps its previous
     * value.
     */
    fun getLastVersion () {
        genericData.getStringValue("Menus/AppVersion/android",
            callback = {
                appLastVersion.postValue(it)
            },
            error = {

            }
        )
    }

    /**
     * Uses the first spoiler in the list. If the preview feature is on and previews exist, the
     * first preview's first card and its exclusive flag are copied onto that spoiler.
     */
    private fun loadSpoilers() {
        spoilerData.list({
            spoiler = it.first()
            val needsToLoadPreview = userPreferences.getBoolean(FeatureConfiguration.PREVIEW.value)
            if (needsToLoadPreview) {
                previewData.list({ previews ->
                    if (previews.size > 0) {
                        preview = previews.first()
                        spoiler?.let { spoiler ->
                            spoiler.previewCard = preview?.cards?.first()
                        }
                        spoiler?.let { spoiler ->
                            spoiler.hasExclusivePreview = preview?.exclusive ?: false
                        }
                    }
                    tryLoadBanners()
                },{
                    tryLoadBanners()
                })
            } else {
                tryLoadBanners()
            }
        },{
            // Clearing spoiler on failure makes getData leave out the spoiler section.
            spoiler = null
            tryLoadBanners()
        })
    }

    /**
     * Makes the same banner-or-feeds choice as loadData, but runs after the spoiler step.
     */
    private fun tryLoadBanners() {
        val isBannerActive = userPreferences.getBoolean(FeatureConfiguration.STORE_BANNERS.value)
        if (isBannerActive) {
            loadBanners()
        } else {
            loadFeeds()
        }
    }

    /**
     * Replaces banners with the list for the device language. Feeds load next whether the banner
     * call succeeds or fails.
     */
    private fun loadBanners() {
        bannerData.list(LanguageUtils.deviceLanguage,{ homeBanners ->
            banners.clear()
            banners.addAll(homeBanners)
            loadFeeds()
        },{
            loadFeeds()
        })
    }

    /**
     * Loads the first page with a null cursor and 30 items, and shows the loader until a callback
     * arrives. If a source filter keeps nothing, it continues with loadMoreItems(true, false),
     * which ends in feedsFiltered.
     */
    private fun loadFeeds() {
        loadingVisibility.postValue(true)
        feedData.list(null, 30, { feedList, lastKey ->
            loadingVisibility.postValue(false)
            lastKeyFeeds = lastKey
            val validFeedList = removeDisabledStores(feedList)
            if (selectedSourceItems.size > 0) {
                feeds.addAll(doFilter(validFeedList))
                if (feeds.size == 0) {
                    loadMoreItems(true, false)
                } else {
                    feedsFiltered.postValue(true)
                }
            } else {
                feeds.addAll(validFeedList)
                feedsAdded.postValue(true)
            }
        }, {
            loadingVisibility.postValue(false)
            homeErrorMessage.postValue("Ocorreu um erro na listagem de feeds.")
        })
    }

    /**
     * Keeps the input order. storeName must equal a selected entry exactly.
     */
    private fun doFilter(feeds: List<HomeFeed>) : List<HomeFeed> {
        val newFeeds = mutableListOf<HomeFeed>()
        feeds.forEachIndexed { _, element ->
            if (selectedSourceItems.contains(element.storeName)) {
                newFeeds.add(element)
            }
        }
        return newFeeds
    }

    /**
     * Drops the last stored feed only when its url equals articleURL. An empty list is left as it
     * is.
     */
    private fun removeLast(articleURL: String) {
        if (feeds.size > 0){
            val feed = feeds[feeds.size - 1]
            if (articleURL == feed.url) {
                feeds.removeAt(feeds.size -1)
            }
        }
    }

    /**
     * A store is kept only when both its feed setting and its filter setting are true. For
     * example, LigaMagic enabled but filtered off removes every LigaMagic item. Feeds with any
     * other store name are always dropped.
     */
    private fun removeDisabledStores(feeds : List<HomeFeed>) : List<HomeFeed> {
        val user = UserPreferencesUtils(context)

        val validStores = mutableListOf<String>()
        val pages = mutableListOf<HomeFeed>()

        if (user.getBoolean(FeedConfiguration.LIGAMAGIC.value)  && user.getBoolean(FeedFilterConfiguration.LIGAMAGIC.value))           validStores.add("LigaMagic")
        if (user.getBoolean(FeedConfiguration.CHANNEL_FB.value) && user.getBoolean(FeedFilterConfiguration.CHANNEL_FIREBALL.value))     validStores.add("ChannelFireball")
        if (user.getBoolean(FeedConfiguration.SCG.value)        && user.getBoolean(FeedFilterConfiguration.SCG.value))                validStores.add("StarCityGames")
        if (user.getBoolean(FeedConfiguration.MTG_GOLDFISH.value) && user.getBoolean(FeedFilterConfiguration.MTG_GOLDFISH.value))      validStores.add("MTGGoldFish")
        if (user.getBoolean(FeedConfiguration.CARDS_REALM.value) && user.getBoolean(FeedFilterConfiguration.CARDS_REALM.value))         validStores.add("CardsRealm")
        if (user.getBoolean(FeedConfiguration.MYP.value)        && user.getBoolean(FeedFilterConfiguration.MYP.value))                validStores.add("MypCards")

        feeds.forEach { feed ->
            if (validStores.contains(feed.storeName)) pages.add(feed)
        }

        return pages
    }
}
