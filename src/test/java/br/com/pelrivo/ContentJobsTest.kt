/*
 * Robolectric tests that open the app's content screens from Home's drawer, using a JSON database
 * fixture, and check what each screen lists, filters, starts, copies or writes. Most tests go
 * through home(), which stores a user id and turns on every feature flag so the drawer items show.
 * drawer() then taps an item and returns the activity it starts. Rows are read through rows(),
 * which forces a tall layout so every adapter position has a bound holder. until() polls while
 * data loads in the background. Some tests call the view models directly to check sorting and
 * filtering rules without a screen.
 */
package br.com.pelrivo

import android.Manifest
import android.app.Activity
import android.app.SearchManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.database.DataSetObserver
import android.graphics.Paint
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import br.com.pelrivo.stubs.LocalApiServer
import br.com.pelrivo.utils.UserPreferencesUtils
import br.com.pelrivo.view.activities.*
import br.com.pelrivo.viewModel.LoginViewModel
import cn.pedant.SweetAlert.SweetAlertDialog
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.navigation.NavigationView
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.lang.reflect.Proxy

/** Jobs 21-26 and 28-32: spoilers, preview, formats, top cards, metagame, events, codes, stores, message groups. */
@RunWith(RobolectricTestRunner::class)
class ContentJobsTest : AppTest() {
    /**
     * Signed-in user id. It equals the owner of group g2 in the fixture, so that group counts as
     * the user's own, and it is also the key under Decks/ that the import tests read back.
     */
    private val user = "-Nuser"
    /**
     * Shared fixture whose values are chosen to hit specific rules. Spoiler card b is hidden and c
     * has no visibility flag, so 2 of 3 cards show. Formats appear in mixed case, such as Standard
     * and standard. Only event e2 has Top 8 decks. Only store s1 has a geolocation. One arena code
     * is not active. Group g2 is pending. Tests that need other data derive it from this string
     * with replace or by appending keys.
     */
    private val data = """{"Menus":{"Platforms":{"Android":{"maintenance":false}}},
      "Feeds":{"f1":{"articleName":"News","articleStoreLogo":"LigaMagic","articleURL":"https://example.org/1","visible":true}},
      "Spoilers":{"s1":{"edition_id":"smp","edition_name":"Sample Set","edition_quantity":"250","spoiler_cards":{
        "a":{"card_id":"1","card_name":"Ember Sprite","card_visible":true,"card_url":""},
        "b":{"card_id":"2","card_name":"Hidden Card","card_visible":false,"card_url":"https://example.org/b.jpg"},
        "c":{"card_id":"3","card_name":"Grove Warden","card_url":"https://example.org/c.jpg"}}}},
      "Preview":{"p1":{"code":"P1","title":{"en":"Sample Reveal","br":"Revelação","es":"Revelación"},"cards":[
        {"name":"Front Face","rarity":"rare","mana":"{1}{U}","type":"Creature","ilustrator":"Ann"},
        {"name":"Back Face","rarity":"rare","mana":"","type":"Creature","ilustrator":"Ann"}]}},
      "TopCards":{"t1":{"name":"Ember Sprite","format":"Standard","percentage":"40%","played_number":"12"},
        "t2":{"name":"Grove Warden","format":"Modern","percentage":"30%","played_number":"9"},
        "t3":{"name":"Quiet Meadow","format":"Standard","percentage":"20%","played_number":"5"}},
      "Formats":{"standard":{"name":"Standard","order":1,"image":"https://example.org/s.png"},"commander":{"name":"Commander","order":2,"image":"https://example.org/c.png"}},
      "BannedCardsByFormat":{"Formats":{"commander":{"b1":{"name":"Zeta Card"},"b2":{"name":"Alpha Lord","isBannedCommanderOnly":true}}}},
      "LegalSetsByFormat":{"Formats":{"standard":{"l1":{"set":"tst","setName":"Test Set"},"l2":{"set":"smp","setName":"Sample Set"}}}},
      "Metagame":{"m1":{"format":"standard","name":"Mono Red","decks":"10","meta":"12%","price":"100","url":"https://example.org/m.jpg"},
        "m2":{"format":"Modern","name":"Tron","decks":"8","meta":"9%","price":"900","url":""}},
      "EventsTop8":{"events":{
          "e1":{"ID":1,"Date":"2024-01-10","Name":"Old Open","Format":"Standard","Popularity":1,"QuantityPlayers":40},
          "e2":{"ID":2,"Date":"2024-03-05","Name":"New Open","Format":"standard","Popularity":3,"QuantityPlayers":80},
          "e3":{"ID":3,"Date":"2024-02-01","Name":"Pauper Cup","Format":"Pauper","Popularity":2,"QuantityPlayers":20}},
        "decks":{"e2":{"d1":{"format":"Standard","name":"Mono Red","player":"Ana","qualification":"1st",
          "mainDeck":[{"name":"Ember Sprite","quantity":4,"multiverseID":1}],
          "sideboard":[{"name":"Grove Warden","quantity":2,"multiverseID":2}]}}}},
      "ArenaCodes":{"c1":{"code":"PLAYMORE","description":"Three packs","status":"active"},
        "c2":{"code":"OLDCODE","description":"Old sleeve","status":"expired"}},
      "Stores":{"s1":{"storeName":"Alpha Games","storeUrl":"https://alpha.example.org","phone":"1",
          "storeGeoLocation":{"address":"Street 1","city":"Recife","country":"Brazil","latitude":"-8.05","longitude":"-34.9"}},
        "s2":{"storeName":"Beta Cards","storeUrl":"https://beta.example.org","phone":"2"}},
      "MsgGroups":{"g1":{"name":"Zeta Group","description":"Talk","language":"en","owner":"-Nother","status":"active","url":"https://chat.whatsapp.com/zeta"},
        "g2":{"name":"My Group","description":"Mine","language":"pt","owner":"-Nuser","status":"pending","url":"https://t.me/mine"},
        "g3":{"name":"Alpha Group","description":"Cards","language":"en","owner":"-Nother","status":"active","url":"https://t.me/alpha"}}
    }"""

    // ---- helpers ----

    /** The user is signed in, Splash has set the flags, and Home is showing. */
    private fun home(json: String = data): Activity {
        // The data is seeded before any activity is built, so the first reads made during setup
        // already see it.
        database(json)
        val prefs = UserPreferencesUtils(app)
        // Without a stored user id the screens would not treat anyone as signed in, and ownership
        // checks such as group g2's would not match.
        prefs.savePreference(key = "userID", value = user)
        // Every feature flag is switched on so each drawer item that drawer() asserts visible is
        // shown; a flag missing from this list would hide its item and fail that assertion.
        listOf("spoilers", "legalSets", "bannedCards", "topCards", "metagame", "events", "arena_Cores", "storeWebsites", "preview", "spoilerList",
            "storeLocator", "tournamentLocator", "msgGroups", "exportMyDecks", "exportArena", "exportMol")
            .forEach { prefs.savePreference(key = "features_configuration_$it", value = true) }
        // setup() takes the activity through create, start and resume before the idle lets its
        // first loads settle.
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get().also { idle(100) }
    }

    /** Taps a drawer item of Home and opens what it starts. */
    private fun drawer(item: Int, json: String = data): Activity {
        // Each call builds a fresh Home with the given data, so the two drawer() calls in one test
        // get separate Home instances.
        val menu = home(json).findViewById<NavigationView>(R.id.menu_navigation_view).menu
        // Fails early with a clear cause if the feature flag for this item did not take effect.
        assertTrue(menu.findItem(item).isVisible)
        // Drains every intent Home already started, such as the preview Home opens on launch, so
        // next() returns the one started by this tap.
        while (shadowOf(app).nextStartedActivity != null) Unit
        // Runs the same action a tap on the drawer entry would, without opening the drawer.
        menu.performIdentifierAction(item, 0)
        return next()
    }

    /**
     * Polls a condition for asynchronous loads. Each of up to 100 rounds checks it, idles the main
     * looper and sleeps 50 ms, so it gives up after about 5 s of sleeping and fails with the given
     * label.
     */
    private fun until(what: String, cond: () -> Boolean) {
        // The check comes before the idle, so a condition that already holds returns without
        // running pending work.
        repeat(100) { if (cond()) return; idle(); Thread.sleep(50) }
        fail("timed out: $what")
    }

    /**
     * Collects the text of every visible TextView under v, depth first in child order. Buttons and
     * EditTexts count because they are TextViews. A hidden group drops its whole subtree, so
     * rowTexts sees only what the user could read.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> if (v.visibility == View.VISIBLE) listOf(v.text.toString()) else emptyList()
        is ViewGroup -> if (v.visibility == View.VISIBLE) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else emptyList()
        else -> emptyList()
    }

    /**
     * Returns the item view of every adapter position. A 1080 by 6000 exact layout is tall enough
     * that the fixture's short lists bind all rows at once; a position not laid out would make the
     * !! below throw.
     */
    private fun rows(rv: RecyclerView): List<View> {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 6000)
        // An adapter-less list gives an empty result instead of failing here.
        return (0 until (rv.adapter?.itemCount ?: 0)).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /**
     * One string per row from the TextView with this id; every row's layout must contain that id.
     */
    private fun column(rv: RecyclerView, id: Int) = rows(rv).map { it.findViewById<TextView>(id).text.toString() }

    private fun rowTexts(rv: RecyclerView) = rows(rv).map { texts(it) }

    /**
     * Builds each row through the adapter's getView rather than the screen, and joins its visible
     * texts with the default ", " separator. A row with one text therefore reads as just that
     * text, as the list assertions expect.
     */
    private fun listTexts(lv: ListView) = (0 until lv.adapter.count).map { texts(lv.adapter.getView(it, null, lv)).joinToString() }

    private fun tap(lv: ListView, i: Int) {
        idle(1100) // the lists ignore taps within a second of the previous one
        // A null view is passed because performItemClick only hands it on to the list's click
        // listener with position i.
        lv.performItemClick(null, i, 0)
    }

    /** The page of a ViewPager now on screen. */
    private fun pageRecycler(a: Activity, pagerId: Int, recyclerId: Int): RecyclerView {
        // The pager is looked up only to assert that it has an adapter; the page itself is found
        // through the fragment manager.
        val pager = a.findViewById<ViewPager>(pagerId)
        // The resumed fragment is taken as the page on screen. first throws if no fragment is
        // resumed, for example before the pager has built its pages.
        val fragment = (a as AppCompatActivity).supportFragmentManager.fragments.first { it.isResumed }
        assertTrue(pager.adapter != null)
        return fragment.requireView().findViewById(recyclerId)
    }

    /**
     * The latest showing SweetAlertDialog that is not a progress spinner, which is the message a
     * test expects after an action. last throws if there is none.
     */
    private fun dialog(): SweetAlertDialog =
        ShadowDialog.getShownDialogs().filterIsInstance<SweetAlertDialog>()
            .last { it.isShowing && it.alertType != SweetAlertDialog.PROGRESS_TYPE }

    /**
     * Takes and consumes the next started intent, so two calls return two different intents.
     */
    private fun started(): Intent = shadowOf(app).nextStartedActivity ?: error("nothing started")

    // ---- jobs ----

    @Test
    fun spoilersShowTheLatestSetsVisibleCardsAndOpenACardInSpoilerMode() {
        // Spoilers opened from the drawer show the most recent set from the Spoilers data.
        val a = drawer(R.id.item_spoilers)
        until("spoilers") { a.findViewById<RecyclerView>(R.id.spoiler_recycler_view).adapter != null }
        // The title counts all 3 cards of the set against its quantity of 250, even though only 2
        // are visible.
        assertEquals("Sample Set - 3/250", a.findViewById<TextView>(R.id.title_textview).text.toString())
        val rv = a.findViewById<RecyclerView>(R.id.spoiler_recycler_view)
        // Card b has card_visible false and is left out. Card c has no flag and still shows, so 2
        // rows remain.
        assertEquals(2, rv.adapter!!.itemCount)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ad_view_container).visibility) // no tier: ads
        (a as SpoilersActivity).onQueryTextChange("grove")
        idle()
        assertEquals(1, rv.adapter!!.itemCount)
        // A submitted query comes back as a search intent; its result closes the progress it opens.
        ReflectionHelpers.callInstanceMethod<Unit>(a, "onNewIntent",
            ReflectionHelpers.ClassParameter.from(Intent::class.java, Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "grove")))
        idle()
        // Any progress dialog opened by the submitted search must be closed once its results
        // arrive.
        assertTrue(ShadowDialog.getShownDialogs().filterIsInstance<SweetAlertDialog>().none { it.isShowing && it.alertType == SweetAlertDialog.PROGRESS_TYPE })
        rows(rv)[0].performClick()
        val detail = started()
        assertEquals(CardDetailActivity::class.java.name, detail.component!!.className)
        // The detail screen is told it came from spoilers, which the fixture's own cards need.
        assertTrue(detail.getBooleanExtra("openedFromSpoiler", false))
        // The row bound again to a card without a picture opens that card.
        a.onQueryTextChange("ember")
        // Ember Sprite has an empty card_url, so this checks that a recycled row now holding a
        // card without a picture opens the right card.
        idle()
        rows(rv)[0].performClick()
        assertEquals("Ember Sprite", started().getStringExtra("cardName"))
    }

    @Test
    fun legalSetsOfAFormatOpenThatSetsCardsFromTheCardsHost() {
        // The set's cards come from a local HTTP server that serves files from stubs/data/api, not
        // from the database fixture.
        val server = LocalApiServer(File("stubs/data/api")).start()
        // Points the app's cards host at the local server. The finally block clears the property
        // and stops the server so no later test sees either.
        System.setProperty("pelrivo.cards.url", server.baseUrl)
        try {
            val formats = drawer(R.id.item_valid_sets)
            val lv = formats.findViewById<ListView>(R.id.formats_list_view)
            until("formats") { lv.adapter != null }
            // Formats keep their order field: Standard (1) before Commander (2).
            assertEquals(listOf("Standard", "Commander"), listTexts(lv))
            tap(lv, 0)
            val sets = next()
            val setList = sets.findViewById<ListView>(R.id.valid_sets_list_view)
            until("sets") { setList.adapter != null }
            // The fixture lists Test Set before Sample Set, so this shows the sets are sorted by
            // name.
            assertEquals(listOf("Sample Set", "Test Set"), listTexts(setList))
            (sets as ValidSetsActivity).onQueryTextChange("test")
            idle()
            assertEquals(listOf("Test Set"), listTexts(setList))
            (sets as ValidSetsActivity).onQueryTextChange("")
            idle()
            tap(setList, 0)
            val spoilers = next()
            val rv = spoilers.findViewById<RecyclerView>(R.id.spoiler_recycler_view)
            until("set cards") { rv.adapter != null }
            assertEquals("Sample Set", spoilers.findViewById<TextView>(R.id.title_textview).text.toString())
            // Three cards come from the served set file.
            assertEquals(3, rv.adapter!!.itemCount)
            rows(rv)[0].performClick()
            val detail = started()
            // The detail gets the set code smp, not its display name.
            assertEquals("smp", detail.getStringExtra("setName"))

            // Offline the screen has no sets: typing in its search box, if it shows one, must not crash it.
            shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
            // Built directly with its own intent for the standard format, outside the drawer flow.
            val offline = Robolectric.buildActivity(ValidSetsActivity::class.java, ValidSetsActivity.newIntent(app, "standard")).setup().get()
            // A menu is inflated by hand, and safe calls cover a menu without a search item or
            // action view.
            val menu = androidx.appcompat.view.menu.MenuBuilder(offline).also { offline.onCreateOptionsMenu(it) }
            (menu.findItem(R.id.search)?.actionView as android.widget.SearchView?)?.setQuery("test", false)
        } finally {
            System.clearProperty("pelrivo.cards.url")
            server.stop()
        }
    }

    @Test
    fun legalSetsFilteredByABlankQueryKeepTheirNamesInStepWithTheSets() {
        // Inserts an extra set, Alara, before l2, so the sorted order differs from the stored
        // order.
        database(data.replace(""""l2":{""", """"l3":{"set":"alr","setName":"Alara"},"l2":{"""))
        // The view model is tested without a screen, for the standard format.
        val sets = br.com.pelrivo.viewModel.ValidSetsViewModel(app, "standard")
        sets.list()
        idle()
        // A blank query must keep every set and keep names and set objects aligned.
        sets.filter(" ")
        idle()
        // Sorted by name, Alara comes first even though it was added second.
        assertEquals(listOf("Alara", "Sample Set", "Test Set"), sets.setsFiltered.value)
        // Index 1 of the filtered names is Sample Set, and the set object at that index must be
        // smp; a list sorted apart from its names would give another code.
        assertEquals("smp", sets.getSetAtIndex(1)?.set)
    }

    @Test
    fun bannedCardsOfAFormatAreSortedWithTheCommanderNoticeAndSearch() {
        val formats = drawer(R.id.item_banned_cards)
        val lv = formats.findViewById<ListView>(R.id.formats_list_view)
        until("formats") { lv.adapter != null }
        // Index 1 is Commander, the only format with banned cards in the fixture.
        tap(lv, 1)
        val banned = next()
        val list = banned.findViewById<ListView>(R.id.banned_cards_list_view)
        until("banned") { list.adapter != null }
        // Sorted by name. The commander-only card gets a trailing asterisk.
        assertEquals(listOf("Alpha Lord *", "Zeta Card"), listTexts(list))
        // The notice that explains the asterisk shows because at least one listed card is
        // commander-only.
        assertEquals(View.VISIBLE, banned.findViewById<View>(R.id.cmdOnlyTextView).visibility)
        (banned as BannedCardsActivity).onQueryTextChange("zeta")
        idle()
        assertEquals(listOf("Zeta Card"), listTexts(list))
        tap(list, 0)
        assertEquals("Zeta Card", started().getStringExtra("cardName"))
    }

    @Test
    fun previewStartsFaceDownThenRevealsFlipsAndShares() {
        home()
        // Home starts the preview by itself on launch. Every started intent is drained here and
        // the preview's is picked out to build it directly.
        val intents = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        val intent = intents.first { it.component?.className == PreviewActivity::class.java.name }
        val a = Robolectric.buildActivity(PreviewActivity::class.java, intent).setup().get()
        // The reveal control appears once the preview data has loaded.
        until("preview") { a.findViewById<View>(R.id.revealCardTextView).visibility == View.VISIBLE }
        // Before the reveal the title is masked.
        assertEquals("????", a.findViewById<TextView>(R.id.titleTextView).text.toString())
        a.findViewById<View>(R.id.revealCardTextView).performClick()
        // After the reveal the title is the English entry of the localized title map.
        assertEquals("Sample Reveal", a.findViewById<TextView>(R.id.titleTextView).text.toString())
        assertEquals("Front Face", a.findViewById<TextView>(R.id.cardNameTextView).text.toString())
        // The card has two faces, so a flip control is offered.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.flipCardTextView).visibility)
        a.findViewById<View>(R.id.flipCardTextView).performClick()
        assertEquals("Back Face", a.findViewById<TextView>(R.id.cardNameTextView).text.toString())
        // The illustrator text is built from the ilustrator field, spelled as stored in the data.
        assertEquals("Illustrated by Ann", a.findViewById<TextView>(R.id.cardIlustratorTextView).text.toString())
        a.findViewById<View>(R.id.showInfoTextView).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.cardInfoLinearLayout).visibility)
        // Sharing needs a loaded card image, so the test waits for one before tapping share.
        until("card image") { a.findViewById<android.widget.ImageView>(R.id.cardImageView).drawable != null }
        a.findViewById<View>(R.id.shareTextView).performClick()
        // Share opens a chooser rather than a specific app.
        assertEquals(Intent.ACTION_CHOOSER, started().action)
    }

    @Test
    fun topCardsAndMetagameFollowTheFormatSpinner() {
        val top = drawer(R.id.item_top_cards)
        val rv = top.findViewById<RecyclerView>(R.id.top_cards_recycler_view)
        until("top cards") { rv.adapter != null }
        // Top card t2 is Modern and is filtered out.
        top.findViewById<android.widget.Spinner>(R.id.formatsSpinner).setSelection(1) // Standard
        idle()
        // Rows keep the two Standard cards in this order.
        assertEquals(listOf("Ember Sprite", "Quiet Meadow"), column(rv, R.id.cardNameTextView))
        rows(rv)[0].performClick()
        assertEquals("Ember Sprite", started().getStringExtra("cardName"))

        val meta = drawer(R.id.item_metagame)
        val decks = meta.findViewById<RecyclerView>(R.id.decks_recycler_view)
        until("metagame") { decks.adapter != null }
        // Metagame m1 stores its format in lower case, so this shows the spinner's Standard
        // matches it regardless of case.
        meta.findViewById<android.widget.Spinner>(R.id.formatsSpinner).setSelection(1) // Standard, stored "standard"
        idle()
        assertEquals(1, decks.adapter!!.itemCount)
        assertTrue(rowTexts(decks)[0].contains("Mono Red"))
        // m2 has an empty url, so its row must still render without an image.
        meta.findViewById<android.widget.Spinner>(R.id.formatsSpinner).setSelection(3) // Modern: a deck without a picture
        idle()
        assertTrue(rowTexts(decks)[0].contains("Tron"))
    }

    @Test
    fun eventsByFormatLeadToATop8DeckThatImportsAndExports() {
        val events = drawer(R.id.item_events)
        // The pager has an adapter only after events load. The extra idle lets its first page
        // attach.
        until("events") { events.findViewById<ViewPager>(R.id.viewPager).adapter != null }
        idle()
        val rv = pageRecycler(events, R.id.viewPager, R.id.events_recycler_view)
        // The Standard tab holds e1 and e2 but not the Pauper event. New Open has the later date,
        // so it comes first; its lower-case format still matches.
        assertEquals(listOf("New Open", "Old Open"), column(rv, R.id.eventNameTextView))
        rows(rv)[0].performClick()
        // New Open is e2, the only event with decks in the fixture.
        val event = next()
        val decks = event.findViewById<RecyclerView>(R.id.event_recycler_view)
        until("decks") { decks.adapter != null }
        assertTrue(rowTexts(decks)[0].containsAll(listOf("Mono Red", "Ana")))
        rows(decks)[0].performClick()
        val deck = next()
        idle()
        // The deck pager's current page lists one main-deck entry.
        assertEquals(1, pageRecycler(deck, R.id.viewPager, R.id.top8deckcards_recycler_view).adapter!!.itemCount)
        // Switching to text view re-renders the same page, whose rows then show card names.
        deck.onOptionsItemSelected(RoboMenuItem(R.id.item_text))
        idle()
        assertTrue(rowTexts(pageRecycler(deck, R.id.viewPager, R.id.top8deckcards_recycler_view))[0].contains("Ember Sprite"))

        // Import copies the Top 8 deck into the user's own Decks node under its deck name.
        deck.onOptionsItemSelected(RoboMenuItem(R.id.item_import_deck))
        idle()
        val stored = FirebaseDatabase.getInstance().toJson("Decks/$user")
        assertTrue(stored, stored.contains("\"decksName\":\"Mono Red\""))

        // This platform never grants the legacy write permission; the app's own folder needs none.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        deck.onOptionsItemSelected(RoboMenuItem(R.id.item_deck_export_arena))
        deck.onOptionsItemSelected(RoboMenuItem(R.id.item_deck_export_mol))
        // Arena format: a Deck header, quantity and name lines, a blank line, then a Sideboard
        // header.
        assertEquals("Deck\n4 Ember Sprite\n\nSideboard\n2 Grove Warden\n", File(deck.getExternalFilesDir(null), "ARENA_DECK_EXPORT.txt").readText())
        // MOL format: no Deck header and no blank line before Sideboard.
        assertEquals("4 Ember Sprite\nSideboard\n2 Grove Warden\n", File(deck.getExternalFilesDir(null), "MOL_DECK_EXPORT.txt").readText())
    }

    @Test
    fun arenaCodesStrikeInactiveOnesAndATapCopiesTheCode() {
        val a = drawer(R.id.item_arena_codes)
        val rv = a.findViewById<RecyclerView>(R.id.recyclerView)
        until("codes") { rv.adapter != null }
        val codes = rows(rv).map { it.findViewById<TextView>(R.id.codeTextView) }
        assertEquals(listOf("PLAYMORE", "OLDCODE"), codes.map { it.text.toString() })
        // Only the code whose status is not active is struck through.
        assertEquals(listOf(false, true), codes.map { it.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0 })
        (a as ArenaCodesActivity).onQueryTextChange("sleeve")
        idle()
        assertEquals(1, rv.adapter!!.itemCount)
        rows(rv)[0].performClick()
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // Tapping a row puts the code itself on the clipboard.
        assertEquals("OLDCODE", clip.getItemAt(0).text.toString())
    }

    @Test
    fun storeWebsitesSearchAndOpenTheStoresUrl() {
        val a = drawer(R.id.item_stores)
        val rv = a.findViewById<RecyclerView>(R.id.stores_recycler_view)
        until("stores") { rv.adapter != null }
        assertEquals(2, rv.adapter!!.itemCount)
        (a as StoresActivity).onQueryTextChange("beta")
        idle()
        assertEquals(1, rv.adapter!!.itemCount)
        rows(rv)[0].performClick()
        val open = started()
        assertEquals(Intent.ACTION_VIEW, open.action)
        // Tapping a store opens its storeUrl with a view intent.
        assertEquals("https://beta.example.org", open.dataString)
    }

    @Test
    fun storeLocatorPutsAMarkerPerStoreWithALocationOnceTheMapIsReady() {
        val a = drawer(R.id.item_store_locator) as StoreLocatorActivity
        // The map fragment is in place even though the test supplies the map itself.
        assertTrue(a.supportFragmentManager.findFragmentById(R.id.map) is SupportMapFragment)
        // The map can't become ready here: hand the activity a map the way the map fragment would.
        val markers = mutableListOf<MarkerOptions>()
        // A dynamic proxy records each addMarker argument and answers null to every call. The
        // activity must not use what addMarker returns.
        val delegate = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IGoogleMapDelegate::class.java)) { _, m, args ->
            if (m.name == "addMarker") markers += args!![0] as MarkerOptions
            null
        } as IGoogleMapDelegate
        // GoogleMap wraps the proxy, which is how the test hands the activity a map.
        a.onMapReady(GoogleMap(delegate))
        // Markers are added after the stores load, so the test polls for them.
        until("markers") { markers.isNotEmpty() }
        // Only store s1 has a storeGeoLocation, so one marker is expected; s2 gets none.
        assertEquals(listOf("Alpha Games"), markers.map { it.title })
        // The latitude string is parsed into the marker's double position.
        assertEquals(-8.05, markers[0].position.latitude, 1e-9)
    }

    @Test
    fun tournamentLocatorLoadsItsPage() {
        val a = drawer(R.id.item_tournament_locator)
        // The web view loads the locator page on open.
        assertEquals("https://locator.wizards.com", shadowOf(a.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        // Location goes to the locator's own page, asked each time; a site it links to gets none.
        val answers = mutableListOf<String>()
        val chrome = shadowOf(a.findViewById<WebView>(R.id.webview)).webChromeClient!!
        // Asks the page's chrome client for location once for the locator's origin and once for
        // another site, recording each answer.
        listOf("https://locator.wizards.com/", "https://example.org/").forEach { origin ->
            chrome.onGeolocationPermissionsShowPrompt(origin) { o, allow, retain -> answers += "$o $allow $retain" }
        }
        // Location is allowed only for the locator origin, and retain is false for both answers,
        // so the choice is never remembered.
        assertEquals(listOf("https://locator.wizards.com/ true false", "https://example.org/ false false"), answers)
    }

    @Test
    fun messageGroupsListDetailCreateEditAndDelete() {
        val a = drawer(R.id.item_msggroups)
        until("groups") { a.findViewById<ViewPager>(R.id.viewPager).adapter != null }
        idle()
        val pager = a.findViewById<ViewPager>(R.id.viewPager)
        // A second tab for the user's own groups exists because g2's owner is the stored user.
        assertEquals(2, pager.adapter!!.count) // the user owns a group
        val all = pageRecycler(a, R.id.viewPager, R.id.msggroups_recycler_view)
        // The first tab lists active groups sorted by name. Pending g2 is not among them.
        assertEquals(listOf("Alpha Group", "Zeta Group"), column(all, R.id.msgGroupName))
        (a as MsgGroupsActivity).onQueryTextChange("talk")
        idle()
        assertEquals(listOf("Zeta Group"), column(pageRecycler(a, R.id.viewPager, R.id.msggroups_recycler_view), R.id.msgGroupName))
        // Clearing the query before switching tabs keeps the filter off the user's page.
        a.onQueryTextChange("")
        pager.currentItem = 1
        idle()
        val mine = pageRecycler(a, R.id.viewPager, R.id.msggroups_recycler_view)
        assertEquals(listOf("My Group"), column(mine, R.id.msgGroupName))

        // detail: the owner's menu edits and deletes it
        rows(mine)[0].performClick()
        val detail = next()
        assertEquals("My Group", detail.findViewById<TextView>(R.id.nameTextView).text.toString())
        // The edit action belongs to the owner's menu, and it starts the edit screen.
        detail.onOptionsItemSelected(RoboMenuItem(R.id.item_edit))
        val edit = next()
        edit.findViewById<EditText>(R.id.nameEditText).setText("My Group 2")
        edit.findViewById<Button>(R.id.actionButton).performClick()
        idle()
        // Saving the edit writes the new name into the existing node g2 rather than adding a new
        // group.
        assertTrue(FirebaseDatabase.getInstance().toJson("MsgGroups/g2").contains("\"name\":\"My Group 2\""))
        detail.onOptionsItemSelected(RoboMenuItem(R.id.item_delete))
        // Delete asks for confirmation; the confirm button must be pressed before the node goes.
        dialog().getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick()
        idle()
        // After the delete, the path reads as JSON null.
        assertEquals("null", FirebaseDatabase.getInstance().toJson("MsgGroups/g2"))

        // create: an invalid url and a taken url are refused; a new one is pushed as pending
        a.onOptionsItemSelected(RoboMenuItem(R.id.add_msggroup))
        val create = next()
        create.findViewById<EditText>(R.id.nameEditText).setText("New Group")
        create.findViewById<EditText>(R.id.descriptionEditText).setText("Hello")
        val url = create.findViewById<EditText>(R.id.urlEditText)
        val save = create.findViewById<Button>(R.id.actionButton)
        url.setText("not a url")
        save.performClick()
        // A malformed url is refused with a dialog before anything is saved.
        assertEquals(create.getString(R.string.msggroup_invalid_url), dialog().contentText)
        url.setText("https://t.me/alpha")
        save.performClick()
        idle()
        // The url of active group g3 is already taken, so the save is refused as a duplicate.
        assertEquals(create.getString(R.string.msggroups_duplicity), dialog().contentText)
        url.setText("https://t.me/new")
        save.performClick()
        idle()
        // Group keys are generated on push, so the new group is found by its url, which single
        // also proves is unique.
        val added = com.google.gson.JsonParser().parse(FirebaseDatabase.getInstance().toJson("MsgGroups")).asJsonObject
            .entrySet().map { it.value.asJsonObject }.single { it["url"].asString == "https://t.me/new" }
        // A created group belongs to the current user and starts as pending.
        assertEquals(listOf(user, "pending", "New Group"), listOf("owner", "status", "name").map { added[it].asString })
    }

    @Test
    fun aTabChangeNotifiesTheGroupsOnceAfterTheListLoadsAgainOnResume() {
        database(data)
        UserPreferencesUtils(app).savePreference(key = "userID", value = user)
        val groups = Robolectric.buildActivity(MsgGroupsActivity::class.java).setup()
        idle()
        // The pause and resume make the list load again before the observer is registered.
        groups.pause().resume()
        idle()
        val pager = groups.get().findViewById<ViewPager>(R.id.viewPager)
        var notified = 0
        // The observer counts adapter change notices from this point on.
        pager.adapter!!.registerDataSetObserver(object : DataSetObserver() { override fun onChanged() { notified++ } })
        pager.currentItem = 1
        idle()
        // After the reload, one tab change must cause exactly one notice, not one per load.
        assertEquals(1, notified)
    }

    @Test
    fun previewShareBeforeAnyCardImageDoesNothing() {
        // The data has no preview at all, so no card image is ever loaded.
        database("""{"Menus":{"Platforms":{"Android":{"maintenance":false}}}}""")
        val a = Robolectric.buildActivity(PreviewActivity::class.java).setup().get()
        idle()
        a.findViewById<View>(R.id.shareTextView).performClick()
        // Without an image, share starts nothing.
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun previewCardOfAnUnlistedRarityStartsOnTheCardBack() {
        // Every preview card gets a rarity outside the known set.
        database(data.replace("\"rarity\":\"rare\"", "\"rarity\":\"special\""))
        val a = Robolectric.buildActivity(PreviewActivity::class.java).setup().get()
        // An unknown rarity must still leave a drawable in place, the card back.
        until("card back") { a.findViewById<android.widget.ImageView>(R.id.cardImageView).drawable != null }
        // The card starts face down, with the reveal control shown.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.revealCardTextView).visibility)
    }

    // ---- rules ----

    @Test
    fun top8ImportIsRefusedAtThreeDecksForANonPatronButNotForAPatron() {
        // The user already has 3 decks. The account email matches a patron entry, but nothing
        // links the two until the email is stored and the check runs.
        val decks = ""","Decks":{"$user":{"d1":{"name":"A"},"d2":{"name":"B"},"d3":{"name":"C"}}},
            "Accounts":{"$user":{"email":"pat@mail.example"}},"Patreons":{"1":{"email":"pat@mail.example","tier":"II - Apprentice Patreon","name":"Pat"}}}"""
        // The fixture's closing brace is removed and these keys, which bring their own closing
        // brace, are appended as more top-level entries.
        val json = data.trimEnd().removeSuffix("}") + decks
        home(json)
        // The Top 8 deck is read straight from the database to build the deck screen's intent.
        val deck = FirebaseDatabase.getInstance().getReference("EventsTop8/decks/e2/d1")
        var top8: br.com.pelrivo.model.firebase.Top8Deck? = null
        deck.addListenerForSingleValueEvent(object : com.google.firebase.database.ValueEventListener {
            override fun onDataChange(s: com.google.firebase.database.DataSnapshot) { top8 = s.getValue(br.com.pelrivo.model.firebase.Top8Deck::class.java) }
            override fun onCancelled(e: com.google.firebase.database.DatabaseError) {}
        })
        idle()
        // Each call builds a new deck screen and runs import once, so both attempts start from the
        // same screen state.
        fun importOnce(): Activity {
            val a = Robolectric.buildActivity(Top8DeckActivity::class.java, Top8DeckActivity.newIntent(app, top8!!)).setup().get()
            idle()
            a.onOptionsItemSelected(RoboMenuItem(R.id.item_import_deck))
            idle()
            return a
        }
        val refused = importOnce()
        // With 3 decks and no patron tier, import is refused with the limit message.
        assertEquals(refused.getString(R.string.limit_decks_error_message), dialog().contentText)
        // The refused import writes nothing.
        assertFalse(FirebaseDatabase.getInstance().toJson("Decks/$user").contains("Mono Red"))

        // Stores the account email under the user-scoped key that the patron check reads.
        UserPreferencesUtils(app).savePreference(key = "userEmail_$user", value = "pat@mail.example")
        // The patron check runs after the email is stored, matches the patron entry by email, and
        // records the tier.
        LoginViewModel(app).checkPatreonAccount()
        idle()
        importOnce()
        // As a patron the same import goes through despite the 3 existing decks.
        assertTrue(FirebaseDatabase.getInstance().toJson("Decks/$user").contains("Mono Red"))
    }

    @Test
    fun eventsAreNewestFirstAndOthersHoldTheRemainingFormats() {
        // The view model is created before the data is seeded; list() reads the data only when
        // called.
        val vm = br.com.pelrivo.viewModel.EventsViewModel(app)
        database(data)
        vm.list()
        idle()
        // The upper-case query matches Standard and standard alike. The newer event sorts first.
        assertEquals(listOf("New Open", "Old Open"), vm.getEventsByFormat("STANDARD").map { it.name })
        // Events whose format is not in the given list are the remaining ones; only the Pauper
        // event qualifies.
        assertEquals(listOf("Pauper Cup"), vm.getEventsExceptFormats(listOf("STANDARD", "MODERN", "LEGACY")).map { it.name })
    }

    @Test
    fun anEventWithNoTop8DeckShowsTheErrorAndClearsTheLoadingFlag() {
        database(data)
        val events = br.com.pelrivo.viewModel.EventsViewModel(app).apply { list() }
        idle()
        val decks = br.com.pelrivo.viewModel.Top8DecksViewModel(app)
        // Old Open is e1, which has no entry under EventsTop8/decks.
        decks.loadDecks(events.getEventsByFormat("STANDARD").first { it.name == "Old Open" })
        idle()
        // A missing deck list yields this error message, in Portuguese as the app provides it.
        assertEquals("Ocorreu um erro na listagem de decks.", decks.decksErrorMessage.value)
        // The loading flag must be cleared on the error path too, or the spinner would stay on
        // screen.
        assertEquals(false, decks.loadingVisibility.value)
    }
}
