/*
 * Drives the home screen and its side activities under Robolectric against one JSON database
 * fixture. Each test calls signedIn to seed the data and preferences, builds an activity, and lets
 * queued work run with idle(). It then checks views, stored preferences, database values and the
 * activities that were started. The fixture holds 35 feed articles, so paging, hiding and source
 * filtering can be counted. It also holds spoilers, banners, notifications, patreons and partners,
 * some of them entries that the screens must leave out. The private helpers walk view trees for
 * texts and typed views, and read the home view model's data by reflection.
 */
package br.com.pelrivo

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import br.com.pelrivo.model.general.homeData.FeedHome
import br.com.pelrivo.service.PelriVoFirebaseMessagingService
import br.com.pelrivo.utils.UserPreferencesUtils
import br.com.pelrivo.view.activities.*
import br.com.pelrivo.viewModel.HomeViewModel
import com.google.android.material.navigation.NavigationView
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.messaging.RemoteMessage
import com.limerse.slider.ImageCarousel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/** Jobs 7-15: home feed, profile, drawer, settings, notifications, about, patreons, partners, push messages. */
@RunWith(RobolectricTestRunner::class)
class HomeJobsTest : AppTest() {
    private val prefs get() = UserPreferencesUtils(app)
    /**
     * Builds keys f00 to f34; the two-digit padding keeps key order equal to number order (f09
     * before f10, where unpadded f10 would sort before f2). Even numbers are LigaMagic and odd
     * ones MTGGoldFish, only f00 is invisible, and articleCount equals the number, so tapping f34
     * should move its count from 34 to 35.
     */
    private val feeds = (0 until 35).joinToString(",") { i ->
        """"f${"%02d".format(i)}":{"articleName":"News $i","articleStoreLogo":"${if (i % 2 == 0) "LigaMagic" else "MTGGoldFish"}",
            "articleURL":"https://example.org/$i","visible":${i != 0},"articleCount":$i}"""
    }
    /**
     * Banner k1 is active with count 4 and an id that differs from its key, so the tap check
     * proves the count is kept under the key; k2 is inactive. Partner p2 has no valid membership,
     * and the patreons are keyed Zed then Amy, so the screens must drop p2 and order patreons by
     * name.
     */
    private val db = """{"Menus":{"Platforms":{"Android":{"maintenance":false}},"AppVersion":{"android":"9.0.0"}},
        "Feeds":{$feeds},
        "Spoilers":{"s1":{"edition_name":"Sample Set","edition_quantity":"3","edition_release":"2999-01-01",
            "spoiler_cards":{"a":{"card_id":"1","card_name":"Bolt","card_visible":true,"card_url":""}}}},
        "Preview":{"0":{"code":"p1","exclusive":false}},
        "Banners":{"en":{"k1":{"id":"other","status":"active","url":"https://example.org/store","imageUrl":"","count":4},
            "k2":{"id":"k2","status":"inactive","url":"https://example.org/old","imageUrl":"","count":0}}},
        "Notifications":{"en":{"n1":{"date":"2026-12-01","title":"Welcome","desc":"Soon","url":"https://example.org/season"}}},
        "Patreons":{"1":{"name":"Zed","email":"z@mail.example","tier":"I - Prodigy Patreon"},"2":{"name":"Amy","email":"a@mail.example","tier":"I - Prodigy Patreon"}},
        "Partners":{"p1":{"isValidMembership":true,"partnerName":"Sample Store","partnerDescription":"Cards","partnerUrl":"https://example.org/p1"},
            "p2":{"isValidMembership":false,"partnerName":"Gone Store","partnerDescription":"Old","partnerUrl":"https://example.org/p2"}}}"""

    /**
     * Seeds the fixture, signs in as user -Nu and turns on the LigaMagic and MTGGoldFish news
     * sources; each flag becomes a features_configuration_ preference set to true, so
     * signedIn("notifications") sets features_configuration_notifications.
     */
    private fun signedIn(vararg flags: String) {
        database(db)
        prefs.savePreference(key = "userID", value = "-Nu")
        listOf("feeds_visibility_ligamagic", "feeds_visibility_mtgGoldfish", "preferences_news_ligamagic",
            "preferences_news_mtggoldfish", *flags.map { "features_configuration_$it" }.toTypedArray())
            .forEach { prefs.savePreference(key = it, value = true) }
    }

    private fun home(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().get().also { idle() }
    /**
     * Class.getField only sees public fields, so this throws NoSuchFieldException if viewModel is
     * not exposed as a public field of HomeActivity.
     */
    private fun model(home: HomeActivity) = home.javaClass.getField("viewModel").get(home) as HomeViewModel
    private fun shownFeeds(home: HomeActivity) = model(home).getData().filterIsInstance<FeedHome>().map { it.feed }
    private fun recycler(activity: android.app.Activity, id: Int) = activity.findViewById<RecyclerView>(id)
    /**
     * Depth-first search that tests the view itself first, then each child in order, returning the
     * first view of the type or null.
     */
    private fun <T : View> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
        else -> null
    }
    private fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs()
    /**
     * True when a still-showing dialog has a TextView with exactly this text; dialogs closed
     * earlier in the run are skipped.
     */
    private fun shownText(text: String) = dialogs().any { d -> d.isShowing && find(d.window!!.decorView, TextView::class.java) != null &&
        allTexts(d.window!!.decorView).contains(text) }
    /**
     * Gathers texts in tree order; Button and EditText count because they extend TextView.
     */
    private fun allTexts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { allTexts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun homeShowsHeaderSpoilersBannersFeedsAndTheUpdateAndPreview() {
        // Enables the spoiler list, store banners and preview features that the assertions below
        // depend on.
        signedIn("spoilerList", "storeBanners", "preview")
        prefs.savePreference(key = "userName_-Nu", value = "Ana")
        val home = home()
        // Opening home starts the preview for code p1 and stores that code, which lets the second
        // home() at the end skip it.
        assertEquals(PreviewActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals("p1", prefs.getString("last_preview_code"))
        // The assertion message lists every dialog text, so a failure shows what appeared instead
        // of the update message.
        assertTrue(dialogs().flatMap { allTexts(it.window!!.decorView) }.toString(), shownText(home.getString(R.string.message_update_version)))
        val list = recycler(home, R.id.home_recycler_view)
        val header = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Ana", header.findViewById<TextView>(R.id.username_home_textview).text.toString())
        assertTrue(header.findViewById<TextView>(R.id.accountTypeTextView).text.contains("Freemium"))
        assertTrue(allTexts(list).contains("Spoiler Sample Set - 1/3"))
        // The first page holds 30 of the 35 articles, highest key first, so News 34 leads.
        assertEquals(30, shownFeeds(home).size)
        assertEquals("News 34", shownFeeds(home).first().title)

        // The banner carousel holds the active banner only; a tap counts it under its key (no browser here to open it).
        val carousel = find(list, ImageCarousel::class.java)!!
        find(carousel, ImageView::class.java)!!.performClick()
        // The tap raises k1's count from 4 to 5; reading it back from the database checks the
        // write itself, not only the view.
        assertTrue(FirebaseDatabase.getInstance().toJson("Banners/en/k1").contains("\"count\":5"))

        // Row 5 may be off screen, so it is scrolled to and laid out before its view holder is
        // fetched.
        list.scrollToPosition(5)
        idle()
        // Row 5 is the newest article, f34: its tap raises articleCount from 34 to 35 and starts a
        // view of its URL.
        val feedRow = list.findViewHolderForAdapterPosition(5)!!.itemView
        feedRow.performClick()
        assertTrue(FirebaseDatabase.getInstance().toJson("Feeds/f34").contains("\"articleCount\":35"))
        assertEquals("https://example.org/34", shadowOf(app).nextStartedActivity.dataString)
        feedRow.findViewById<View>(R.id.feed_listitem_share).performClick()
        // The share goes out wrapped in a chooser, so the actual share intent is read from its
        // EXTRA_INTENT.
        val share = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://example.org/34"))

        // The preview opens once per code.
        home()
        // Drains every queued started activity until null and requires that none is the preview,
        // because p1 is already stored as the last code.
        assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.none { it.component?.className == PreviewActivity::class.java.name })
    }

    @Test
    fun feedPagesOnScrollAndFiltersBySource() {
        signedIn()
        val home = home()
        val list = recycler(home, R.id.home_recycler_view)
        // The oldest article is hidden: the second scroll to the end reads a page with no visible article.
        repeat(2) {
            // Each scroll to the last row should load the following page once the looper runs.
            list.scrollToPosition(list.adapter!!.itemCount - 1)
            idle()
        }
        // 35 articles minus the hidden f00 gives 34, and 34 distinct URLs shows that no page was
        // added twice.
        assertEquals(34, shownFeeds(home).size)
        assertEquals(34, shownFeeds(home).map { it.url }.distinct().size)

        // Calls the menu handler directly with a fake item, so no menu needs inflating.
        home.onOptionsItemSelected(RoboMenuItem(R.id.item_filter))
        idle()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        dialog.listView.performItemClick(null, 1, 1L) // MTGGoldFish
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick()
        idle()
        val filtered = shownFeeds(home)
        // isNotEmpty keeps an empty list from passing all(); every remaining article must be an
        // odd-numbered MTGGoldFish one.
        assertTrue(filtered.isNotEmpty() && filtered.all { it.storeName == "MTGGoldFish" })
    }

    @Test
    fun aSourceWithNoArticleReadsThePagesToTheOldestAndStops() {
        signedIn()
        // Enables a third source whose store name matches no article in the fixture.
        listOf("feeds_visibility_scg", "preferences_news_scg").forEach { prefs.savePreference(key = it, value = true) }
        val model = HomeViewModel(app)
        // The model is built without an activity and filtered straight to that source.
        model.filter(arrayListOf("StarCityGames"))
        // Runs at most 100 main-looper tasks; if paging kept asking for pages, work would remain
        // and the idle check would fail.
        repeat(100) { shadowOf(Looper.getMainLooper()).runOneTask() }
        assertTrue("feed pages still requested", shadowOf(Looper.getMainLooper()).isIdle)
        // feedsFiltered must still turn true when the filter finds nothing.
        assertEquals(true, model.feedsFiltered.value)
        assertTrue(model.getData().none { it is FeedHome })
    }

    @Test
    fun profileDialogSavesNameAndArenaCodeShownInTheDrawerHeader() {
        signedIn()
        val home = home()
        // Opens the dialog directly, with a throwaway View as the argument.
        home.showDataProfileDialog(View(home))
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.username_editText).setText("ana maria")
        dialog.findViewById<EditText>(R.id.arena_id_editText).setText("Ana#123")
        // android.R.id.button1 is the dialog's positive button.
        dialog.findViewById<Button>(android.R.id.button1).performClick()
        idle()
        // The name is stored with each word capitalized: "ana maria" becomes "Ana Maria".
        assertEquals("Ana Maria", prefs.getString("userName_-Nu"))
        // The drawer header is refreshed explicitly before it is read.
        home.configureHeaderMenu()
        val header = home.findViewById<NavigationView>(R.id.menu_navigation_view).getHeaderView(0)
        assertEquals("Ana Maria", header.findViewById<TextView>(R.id.username_textview).text.toString())
        assertEquals("Arena Code: Ana#123", header.findViewById<TextView>(R.id.arena_id_textview).text.toString())
    }

    @Test
    fun drawerShowsItemsByFlagAndOpensNotificationsWhoseTapOpensTheUrl() {
        signedIn("notifications")
        val menu = home().findViewById<NavigationView>(R.id.menu_navigation_view).menu
        // Only the notifications flag is on, so its item shows while partners and settings stay
        // hidden.
        assertTrue(menu.findItem(R.id.item_notifications).isVisible)
        assertFalse(menu.findItem(R.id.item_partners).isVisible || menu.findItem(R.id.item_settings).isVisible)
        // Drops activities queued while home started, so the queue holds only what the drawer
        // action opens.
        shadowOf(app).clearNextStartedActivities()
        menu.performIdentifierAction(R.id.item_notifications, 0)
        val notifications = next()
        assertTrue(notifications is NotificationsActivity)
        val row = recycler(notifications, R.id.notifications_recycler_view).findViewHolderForAdapterPosition(0)!!.itemView
        assertTrue(allTexts(row).contains("Welcome"))
        row.performClick()
        assertEquals("https://example.org/season", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun newsSourcesKeepTheLastOneOnAndSearchLanguageShowsItsLabel() {
        signedIn("configurations")
        // Leaves MyP Cards as the only news source turned on.
        listOf("ligamagic", "mtggoldfish").forEach { prefs.savePreference(key = "preferences_news_$it", value = false) }
        prefs.savePreference(key = "preferences_news_mypcards", value = true)
        // pt preselects Portuguese, so the label check starts from a known value.
        prefs.savePreference(key = "preferences_searchLanguage", value = "pt")
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.newsTextView).performClick()
        val news = next()
        val myp = news.findViewById<Switch>(R.id.switchMypCards)
        // Tapping the last enabled source keeps it on: both the switch and its preference stay
        // true.
        myp.performClick()
        idle()
        assertTrue(myp.isChecked && prefs.getBoolean("preferences_news_mypcards"))
        assertFalse(news.findViewById<Switch>(R.id.switchLigamagic).isChecked || prefs.getBoolean("preferences_news_ligamagic"))

        settings.findViewById<View>(R.id.searchLanguageTextView).performClick()
        val language = next()
        val label = language.findViewById<TextView>(R.id.currentLanguageTextView)
        assertEquals("Português", label.text.toString())
        // Index 2 is expected to be Spanish; the first Button in the window saves it, storing es
        // and updating the label.
        language.findViewById<Spinner>(R.id.languagesSpinner).setSelection(2)
        find(language.window.decorView, Button::class.java)!!.performClick()
        assertEquals("es", prefs.getString("preferences_searchLanguage"))
        assertEquals("Español", label.text.toString())
    }

    @Test
    fun aboutPatreonsAndPartnersShowTheirData() {
        signedIn("patreons")
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertTrue(about.findViewById<TextView>(R.id.version_textview).text.startsWith("1.9.1 (90)"))

        val patreons = Robolectric.buildActivity(PatreonsActivity::class.java).setup().get()
        idle()
        assertEquals(patreons.getString(R.string.patreons_thanks_message),
            patreons.findViewById<TextView>(R.id.messageTextView).text.toString())
        val names = allTexts(recycler(patreons, R.id.patreons_recycler_view))
        // indexOf gives -1 for a missing name, so this range check also needs both names present:
        // Amy at 0 or later and before Zed, although Zed's key comes first.
        assertTrue(names.toString(), names.indexOf("Amy") in 0 until names.indexOf("Zed"))

        val partners = Robolectric.buildActivity(PartnersActivity::class.java).setup().get()
        idle()
        val list = recycler(partners, R.id.partners_recycler_view)
        // Only p1 has a valid membership, so one row remains.
        assertEquals(1, list.adapter!!.itemCount)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals("https://example.org/p1", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun pushServiceHandlesAMessageAndANewToken() {
        val service = Robolectric.setupService(PelriVoFirebaseMessagingService::class.java)
        // The message names its topic in "from", and the service is expected to write that topic
        // to the FCM_Messages log.
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("from", "/topics/news_all_en"); putString("k", "v") }))
        service.onNewToken("token")
        assertTrue(ShadowLog.getLogsForTag("FCM_Messages").any { it.msg.contains("news_all_en") })
    }
}
