/*
 * Drives the card screens end to end against a local HTTP server and a database loaded from JSON.
 * Each test starts from fixtures written in serve: a card list, an exchange rate, price spikes and
 * two single-color images, with the app's base URLs pointed at the server through system
 * properties. Tests open activities with Robolectric and poll with until while work finishes on
 * other threads. They read results back from bound RecyclerView rows, dialog text, started
 * intents, image pixels or the database JSON. The pageSize property, cleared before each test,
 * sets the page size so the paging paths run.
 */
package br.com.pelrivo

import android.app.Activity
import android.app.SearchManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.pelrivo.data.rest.CardsAPI
import br.com.pelrivo.model.rest.Card
import br.com.pelrivo.stubs.LocalApiServer
import br.com.pelrivo.utils.UserPreferencesUtils
import br.com.pelrivo.view.activities.*
import br.com.pelrivo.viewModel.CardsViewModel
import br.com.pelrivo.viewModel.LoginViewModel
import cn.pedant.SweetAlert.SweetAlertDialog
import com.google.firebase.database.FirebaseDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.nio.file.Files

/** Jobs 16-20: card search, card detail (and its price page and stores), price spikes, on a local server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CardsJobsTest : AppTest() {
    /**
     * A fresh temporary directory per test instance; serve writes every fixture file under it and
     * starts the server on it.
     */
    private val dir: File = Files.createTempDirectory("cards").toFile()
    private lateinit var server: LocalApiServer
    /**
     * Read through the server on each use, so card(), face and any URL built from base only work
     * after serve has started the server.
     */
    private val base get() = server.baseUrl

    /**
     * Builds one card's JSON for cards.json. The id is the name's hashCode, so prints sharing a
     * name share an id. For example, card("Nav One", "nav") has lang "en", cmc 20, set_name "Set
     * nav" and both image URIs on img/front.png, the red image. extra is pasted verbatim after
     * image_uris and must start with a comma.
     */
    private fun card(name: String, set: String, lang: String = "en", cmc: Int = 20, extra: String = "") =
        """{"id":"${name.hashCode()}","name":"$name","lang":"$lang","cmc":$cmc,"set":"$set","set_name":"Set $set","layout":"normal",
        "type_line":"Creature","mana_cost":"{U}","image_uris":{"normal":"${base}img/front.png","art_crop":"${base}img/front.png"}$extra}"""

    /**
     * JUnit runs AppTest.startDevice before this, so the empty database and cleared preferences it
     * sets up are what this method then fills.
     */
    @Before
    fun serve() {
        server = LocalApiServer(dir).start()
        // The three base URLs named here all point at the one local server.
        listOf("cards", "mtgstocks", "exchange").forEach { System.setProperty("pelrivo.$it.url", base) }
        // System properties outlive a test in the same JVM, so a page size set by an earlier test
        // is cleared here and each test starts with the server's default paging.
        System.clearProperty("pelrivo.server.pageSize")
        File(dir, "img").mkdirs()
        // Solid red and solid blue, so reading one pixel tells the front face from the back.
        png("front.png", Color.RED)
        png("back.png", Color.BLUE)
        // Eleven mana values, 0 to 10, with twelve cards each: 132 fillers for the random list the
        // search screen opens on.
        val fillers = (0..10).flatMap { c -> (1..12).map { card("Filler $c-$it", "fil", cmc = c) } }
        val face = { n: String, img: String -> """{"name":"$n","type_line":"Creature","image_uris":{"normal":"$base$img","art_crop":"$base$img"}}""" }
        // Named cards the tests look up. Stormcaller Drake has an English print with a USD price
        // and a Portuguese one with a printed name. Azure and Cloud Drake exist only in
        // Portuguese. Set nav has three names, with Nav Two printed twice. In brk the third card's
        // cmc is a string, which makes it unreadable. The dfc has two faces on differently colored
        // images, and Imageless Wisp has no image_uris at all.
        val cards = fillers + listOf(
            card("Stormcaller Drake", "drk", extra = ""","prices":{"usd":"2.85"}"""),
            card("Stormcaller Drake", "drk", "pt", extra = ""","printed_name":"Draco Chamador""""),
            card("Azure Drake", "drk", "pt"), card("Cloud Drake", "drk", "pt"),
            card("Nav One", "nav"), card("Nav Two", "nav"), card("Nav Three", "nav"), card("Nav Two", "nav", "pt"),
            card("Brk One", "brk"), card("Brk Two", "brk"), card("Brk Three", "brk").replace("\"cmc\":20", "\"cmc\":\"unknown\""),
            """{"id":"dfc","name":"Lantern Keeper // Lantern Wraith","lang":"en","cmc":20,"set":"drk","layout":"transform",
            "card_faces":[${face("Lantern Keeper", "img/front.png")},${face("Lantern Wraith", "img/back.png")}]}""",
            """{"id":"nimg","name":"Imageless Wisp","lang":"en","cmc":20,"set":"wsp","set_name":"Set wsp","layout":"normal","type_line":"Creature"}""")
        File(dir, "cards.json").writeText(cards.joinToString(",", "[", "]"))
        File(dir, "all").mkdirs()
        // USD-BRL quote whose low, 5.12, is the rate loadExchange stores as dollarQuotation.
        File(dir, "all/USD-BRL").writeText("""{"USD":{"code":"USD","codein":"BRL","low":"5.12"}}""")
        // One spike entry: its print carries the card and set names, past_price is always 1.0, and
        // type is day or week.
        val spike = { n: String, p: Double, now: Double, type: String ->
            """{"interest_type":"$type","percentage":$p,"present_price":$now,"past_price":1.0,"print":{"name":"$n","set_name":"Drakes"}}""" }
        File(dir, "interests").mkdirs()
        // The normal list has three spikes, one of them of type week; the foil list has Azure and
        // Cloud Drake.
        File(dir, "interests/average").writeText("""{"average":{"normal":[${spike("Cloud Drake", 20.0, 0.5, "day")},
            ${spike("Stormcaller Drake", 42.5, 2.85, "day")},${spike("Weekly Wonder", 99.0, 9.0, "week")}],
            "foil":[${spike("Azure Drake", 10.0, 5.0, "day")},${spike("Cloud Drake", 30.0, 6.0, "day")}]}}""")
        // The userID preference; the have binder is read back under TradeBinders/-Nu1.
        UserPreferencesUtils(app).savePreference(key = "userID", value = "-Nu1")
        // A default database with no toolbox flags and no extra nodes; tests that need flags or
        // stores call db again.
        db()
    }

    /** The test's database: [toolbox] under Menus/Toolbox, [rest] other top-level nodes. */
    private fun db(toolbox: String = "", rest: String = "") = database(
        """{"Menus":{"Toolbox":{$toolbox},"Platforms":{"Android":{"maintenance":false,"tcgPrice":true}}}$rest}""")

    @After
    fun stop() = server.stop()

    private fun png(name: String, color: Int) = File(dir, "img/$name").outputStream().use {
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }

    /**
     * Texts of the rows that have a bound view holder, one string per row joined by spaces.
     * Positions with no holder, such as rows not laid out on screen, are dropped, so the size
     * counts rows on screen, not the adapter's item count.
     */
    private fun rows(activity: Activity, id: Int): List<String> {
        val list = activity.findViewById<RecyclerView>(id)
        return (0 until (list.adapter?.itemCount ?: 0)).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView }
            .map { texts(it).joinToString(" ") }
    }

    /**
     * Clicks the first on-screen row with a text containing text, then idles so the click's posted
     * work runs; first throws NoSuchElementException when no row matches.
     */
    private fun tap(activity: Activity, id: Int, text: String) {
        val list = activity.findViewById<RecyclerView>(id)
        (0 until list.adapter!!.itemCount).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView }
            .first { texts(it).any { t -> t.contains(text) } }.performClick()
        idle()
    }

    /**
     * Content text of the latest dialog; throws when that dialog is missing or is not a
     * SweetAlertDialog.
     */
    private fun dialogText() = (ShadowDialog.getLatestDialog() as SweetAlertDialog).contentText

    /**
     * Builds the activity the intent names and takes it through create, start and resume. Unlike
     * next(), it takes nothing from the started-activity queue.
     */
    private fun <T : Activity> open(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()
    }

    /**
     * Title of the card detail screen, the text most tests poll on.
     */
    private fun detail(activity: CardDetailActivity) = activity.findViewById<TextView>(R.id.details_title).text.toString()

    @Test
    fun searchByNameInTheChosenLanguagePagesOnAndOpensTheCard() {
        // Search language pt, so the drake search below matches the Portuguese prints, including
        // Azure and Cloud Drake, which have no English print.
        UserPreferencesUtils(app).savePreference(key = "preferences_searchLanguage", value = "pt")
        val controller = Robolectric.buildActivity(SearchCardActivity::class.java).setup()
        val search = controller.get()
        // The screen opens on a random list of fillers; the search is sent only once that list is
        // shown.
        until("random list") { rows(search, R.id.cards_recycler_view).any { it.startsWith("Filler") } }

        // From here on, one card per page.
        System.setProperty("pelrivo.server.pageSize", "1")
        // newIntent delivers the search to the running activity as a new ACTION_SEARCH intent.
        controller.newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "drake"))
        // Each page (Azure, Cloud, then Stormcaller, in Portuguese) fills less than the screen, so the list asks for the next.
        until("third page") { rows(search, R.id.cards_recycler_view).size == 3 }
        // Lets 500 ms pass so a further page request, if one were made, would show before the
        // exact list is checked.
        idle(500)
        // Keeps the word before " Drake" in each row; for example, a row reading "... Azure Drake
        // ..." gives "Azure".
        assertEquals(listOf("Azure", "Cloud", "Stormcaller"), rows(search, R.id.cards_recycler_view).map { it.substringBefore(" Drake").substringAfterLast(' ') })

        controller.newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "no such card"))
        until("no results") { (ShadowDialog.getLatestDialog() as SweetAlertDialog).contentText != null }
        // The message is passed as the failure text, so a mismatch shows what the dialog said.
        assertTrue(dialogText(), dialogText().startsWith("No results for this search.") && dialogText().contains("Try searching in English."))

        // The earlier results are still listed after the empty search, so the Stormcaller row can
        // be tapped.
        tap(search, R.id.cards_recycler_view, "Stormcaller Drake")
        val started = shadowOf(app).nextStartedActivity
        assertEquals(CardDetailActivity::class.java.name, started.component!!.className)
        // The English name travels as cardName even though the row came from the Portuguese
        // search.
        assertEquals("Stormcaller Drake", started.getStringExtra("cardName"))
    }

    @Test
    fun cardDetailShowsPriceToolboxPricePageShareAndAddsToTheBinder() {
        // Toolbox flags: buy and TCGplayer on, Gatherer off; the checks below test the TCGplayer
        // and Gatherer buttons against them.
        db(""""buy":true,"tcgPlayer":true,"gatherer":false""")
        // Loads the toolbox configuration before the card opens; idle lets its callbacks finish
        // first.
        CardsViewModel(app).loadConfigurations()
        idle()
        val card = open<CardDetailActivity>(CardDetailActivity.newIntent(app, "Stormcaller Drake"))
        until("card") { detail(card) == "Stormcaller Drake" }
        // The English print's USD price, 2.85, shown unconverted in the default locale.
        assertEquals("Mid price: US$ 2.85", card.findViewById<TextView>(R.id.mid_card_price).text.toString())
        assertEquals(View.VISIBLE, card.findViewById<View>(R.id.tcgplayerFrameLayout).visibility)
        assertEquals(View.GONE, card.findViewById<View>(R.id.gathererFrameLayout).visibility)

        card.findViewById<TextView>(R.id.mid_card_price).performClick()
        // Peeked rather than taken, so next() below can still start the price page from the same
        // intent.
        val pricePage = shadowOf(app).peekNextStartedActivity()
        // The card name goes into q with its space encoded as '+'.
        assertEquals("https://www.tcgplayer.com/search/magic/product?q=Stormcaller+Drake", pricePage.getStringExtra("url"))
        val page = next() as CardPriceActivity
        assertEquals(pricePage.getStringExtra("url"), shadowOf(page.findViewById<WebView>(R.id.webview)).lastLoadedUrl)

        // Sharing needs the card image, so the test waits until a bitmap is on the ImageView.
        until("image") { card.findViewById<ImageView>(R.id.details_img).drawable is BitmapDrawable }
        card.findViewById<View>(R.id.shareButton).performClick()
        // The started intent carries the actual share intent in EXTRA_INTENT.
        val share = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/png", share.type)
        // A non-empty file at externalCacheDir/mtg_cards/card_face.png shows the image was written
        // before sharing.
        assertTrue(File(card.externalCacheDir, "mtg_cards/card_face.png").length() > 0)

        // Simulates the add-to-have menu item; the entry lands under the userID saved in serve.
        card.onOptionsItemSelected(RoboMenuItem(R.id.item_add_have))
        idle()
        val binder = FirebaseDatabase.getInstance().toJson("TradeBinders/-Nu1/haveBinder")
        // The binder JSON is the failure message, and both the card name and its set, drk, must
        // appear in it.
        assertTrue(binder, binder.contains("\"nameOfCard\":\"Stormcaller Drake\"") && binder.contains("\"set\":\"drk\""))
        assertEquals("Saved.", dialogText())
    }

    @Test
    fun doubleFacedCardFlipsToItsBackFace() {
        // Lantern Keeper matches the front face of the transform card "Lantern Keeper // Lantern
        // Wraith".
        val card = open<CardDetailActivity>(CardDetailActivity.newIntent(app, "Lantern Keeper"))
        until("front") { detail(card) == "Lantern Keeper" }
        val image = card.findViewById<ImageView>(R.id.details_img)
        // Pixel (2, 2) of the 8×8 image: red means the front face's front.png.
        until("front image") { (image.drawable as? BitmapDrawable)?.bitmap?.getPixel(2, 2) == Color.RED }
        assertEquals(View.VISIBLE, card.findViewById<View>(R.id.flip_card_textview).visibility)
        card.findViewById<View>(R.id.flip_card_textview).performClick()
        // Blue means back.png, the second face, is now shown.
        until("back image") { (image.drawable as? BitmapDrawable)?.bitmap?.getPixel(2, 2) == Color.BLUE }
    }

    @Test
    fun aCardFlippedToItsBackShowsItsFrontAndFlipsAgainAfterTheArrows() {
        // Spoilers a and b: the transform card, then Nav One, so the arrows move between them.
        db(rest = ""","Spoilers":{"-Ns1":{"edition_name":"Nav","spoiler_cards":{"a":{"card_name":"Lantern Keeper"},"b":{"card_name":"Nav One"}}}}""")
        // The true argument opens the card in spoiler mode.
        val card = open<CardDetailActivity>(CardDetailActivity.newIntent(app, "Lantern Keeper", true))
        val shows = { color: Int -> (card.findViewById<ImageView>(R.id.details_img).drawable as? BitmapDrawable)?.bitmap?.getPixel(2, 2) == color }
        until("front image") { detail(card) == "Lantern Keeper" && shows(Color.RED) }
        card.findViewById<View>(R.id.flip_card_textview).performClick()
        until("back image") { shows(Color.BLUE) }
        card.findViewById<View>(R.id.ic_arrow_forward).performClick()
        // Moving on from the back face shows the next card's front, in red.
        until("other card") { detail(card) == "Nav One" && shows(Color.RED) }
        card.findViewById<View>(R.id.ic_arrow_forward).performClick()
        // Forward from the second spoiler wraps to the first, which is shown by its front face
        // again.
        until("front image again") { detail(card) == "Lantern Keeper" && shows(Color.RED) }
        card.findViewById<View>(R.id.flip_card_textview).performClick()
        // A single tap flips to the back again, so the flip state starts over for each card shown.
        until("back image at the first flip") { shows(Color.BLUE) }
    }

    @Test
    fun shareOfACardWithoutAnImageDoesNothing() {
        val card = open<CardDetailActivity>(CardDetailActivity.newIntent(app, "Imageless Wisp"))
        // Polls the view model's card, so the test doesn't depend on what the screen shows for a
        // card with no image.
        until("card") { card.viewModel.currentCard?.name == "Imageless Wisp" }
        card.findViewById<View>(R.id.shareButton).performClick()
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun spoilerModeAndSetModeStepThroughTheirCards() {
        // Nav Hidden has card_visible false and is never reached by the arrows.
        db(rest = ""","Spoilers":{"-Ns1":{"edition_name":"Nav","spoiler_cards":{"a":{"card_name":"Nav One"},"b":{"card_name":"Nav Two"},
            "c":{"card_name":"Nav Hidden","card_visible":false}}}}""")
        val spoiler = open<CardDetailActivity>(CardDetailActivity.newIntent(app, "Nav Two", true))
        until("spoiler card") { detail(spoiler) == "Nav Two" }
        spoiler.findViewById<View>(R.id.ic_arrow_forward).performClick()
        until("next spoiler card") { detail(spoiler) == "Nav One" }
        // The arrows step through the shown spoilers only, wrapping past the hidden one.
        spoiler.findViewById<View>(R.id.ic_arrow_forward).performClick()
        until("first spoiler card again") { detail(spoiler) == "Nav Two" }
        // From a card that is not among the spoilers, back goes to the last shown spoiler.
        val outside = open<CardDetailActivity>(CardDetailActivity.newIntent(app, "Nav Three", true))
        until("card outside the spoilers") { detail(outside) == "Nav Three" }
        outside.findViewById<View>(R.id.ic_arrow_back).performClick()
        until("last spoiler card") { detail(outside) == "Nav One" }

        // Three cards (one print each, though Nav Two has two) on pages of two: the set is read to its last page,
        // then the arrows wrap round it.
        System.setProperty("pelrivo.server.pageSize", "2")
        // The set-code argument opens the card in set mode for nav.
        val set = open<CardDetailActivity>(CardDetailActivity.newIntent(app, "Nav Three", "nav"))
        until("set card") { detail(set) == "Nav Three" }
        // The arrows step once the set has been read to its last page (the view model then knows the card's place).
        val index = CardsViewModel::class.java.getDeclaredField("indexOfCurrentSetCard").apply { isAccessible = true }
        // indexOfCurrentSetCard is private, so it is read by reflection, and renaming the field
        // breaks this test. The value 2 is Nav Three's place among One, Two and Three.
        until("set read to its last page") { index.get(set.viewModel) == 2 }
        set.findViewById<View>(R.id.ic_arrow_forward).performClick()
        // Forward from the last set card wraps to the first.
        until("first card of the set") { detail(set) == "Nav One" }
        set.findViewById<View>(R.id.ic_arrow_back).performClick()
        // Back from the first set card wraps to the last.
        until("last card of the set") { detail(set) == "Nav Three" }

        // Opened with the spoiler flag as well, back still steps through the set alone.
        val both = open<CardDetailActivity>(CardDetailActivity.newIntent(app, "Nav Three", "nav").putExtra(CardDetailActivity.OPENED_FROM_SPOILER, true))
        until("set read to its last page") { index.get(both.viewModel) == 2 }
        both.findViewById<View>(R.id.ic_arrow_back).performClick()
        Thread.sleep(500)
        until("previous card of the set") { detail(both) == "Nav Two" }
    }

    @Test
    fun setCardsSignalTheErrorWhenALaterPageFails() {
        // On pages of two, the second page of "brk" is an answer the app can't read.
        System.setProperty("pelrivo.server.pageSize", "2")
        val model = CardsViewModel(app)
        // brk holds Brk One, Brk Two and Brk Three; pages of two put the unreadable third card on
        // page 2.
        model.getCardsOfSet("brk")
        // Only a later page fails, so this checks that failures past page 1 still reach apiError.
        until("error") { model.apiError.value == true }
    }

    @Test
    @Config(qualifiers = "pt-rBR")
    fun priceInReaisUsesTheStoredExchangeRate() {
        // Fetches all/USD-BRL from the local server and stores its low as dollarQuotation.
        LoginViewModel(app).loadExchange()
        until("exchange rate") { UserPreferencesUtils(app).getString("dollarQuotation") == "5.12" }
        val card = open<CardDetailActivity>(CardDetailActivity.newIntent(app, "Stormcaller Drake"))
        until("card") { detail(card) == "Stormcaller Drake" }
        // 2.85 × 5.12 = 14.592, shown as R$ 14,59 with the Brazilian decimal comma.
        assertEquals("Preço médio: R$ 14,59", card.findViewById<TextView>(R.id.mid_card_price).text.toString())
    }

    @Test
    fun buyInAStoreOpensTheStoreSearchForTheCard() {
        // Toolbox buy on; of the three stores, s3 has status false.
        db(""""buy":true""", ""","StoresPurchase":{
            "s1":{"store":"MYP","url":"https://myp.example/search?q=","status":true},
            "s2":{"store":"TCGPlayer","url":"https://tcg.example/search/","status":true},
            "s3":{"store":"CardKingdom","url":"https://ck.example/?q=","status":false}}""")
        CardsViewModel(app).loadConfigurations()
        // A browser activity for https ACTION_VIEW intents, so the store link resolves to an
        // activity under Robolectric.
        val browser = ComponentName("org.example.browser", "Browser")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        val card = open<CardDetailActivity>(CardDetailActivity.newIntent(app, "Stormcaller Drake"))
        until("card") { detail(card) == "Stormcaller Drake" }
        idle(1500)
        card.findViewById<View>(R.id.buyFrameLayout).performClick()
        val stores = next() as StoresPurchaseActivity
        // Two rows, since the store with status false is not listed.
        until("stores") { rows(stores, R.id.recycler_view).size == 2 }
        // Filtering by "tcg" matches TCGPlayer regardless of case.
        stores.onQueryTextChange("tcg")
        idle()
        assertEquals(listOf("TCGPlayer"), rows(stores, R.id.recycler_view).map { it.trim() })
        tap(stores, R.id.recycler_view, "TCGPlayer")
        // The store's url with the card name appended and its space encoded as %20. If nothing was
        // started, the dialog text is compared instead, so a failure shows the message.
        assertEquals("https://tcg.example/search/Stormcaller%20Drake", shadowOf(stores).nextStartedActivity?.dataString ?: dialogText())
    }

    @Test
    fun priceSpikesSortSwitchAndSearch() {
        // The rate is stored with a decimal comma; R$14.25 below is 2.85 × 5.00.
        UserPreferencesUtils(app).savePreference("dollarQuotation", "5,00")
        val spikes = open<SpikesActivity>(Intent(app, SpikesActivity::class.java))
        val list = R.id.spikes_recycler_view
        // Two rows from the normal list; the week spike for Weekly Wonder is not among them.
        until("spikes") { rows(spikes, list).size == 2 }
        // Stormcaller, at 42.5%, heads the list before any switch; its row shows the name, the set
        // name and $2.85.
        assertTrue(rows(spikes, list)[0], rows(spikes, list)[0].startsWith("Stormcaller Drake Drakes $2.85"))

        spikes.findViewById<View>(R.id.currencySwitch).performClick()
        idle()
        assertTrue(rows(spikes, list)[0], rows(spikes, list)[0].startsWith("Stormcaller Drake Drakes R$14.25"))
        spikes.findViewById<View>(R.id.orderSwitch).performClick()
        idle()
        // The order switch puts Cloud Drake, at 20%, first.
        assertTrue(rows(spikes, list)[0].startsWith("Cloud Drake"))
        spikes.findViewById<View>(R.id.foilSwitch).performClick()
        idle()
        assertEquals(listOf("Azure Drake", "Cloud Drake"), rows(spikes, list).map { it.substringBefore(" Drakes") })

        spikes.onQueryTextChange("azure")
        idle()
        assertEquals(1, rows(spikes, list).size)
        tap(spikes, list, "Azure Drake")
        // Tapping a spike opens the card detail with the spike's name as cardName.
        assertEquals("Azure Drake", shadowOf(app).nextStartedActivity.getStringExtra("cardName"))
    }

    @Test
    fun aSpikeWithoutAPrintShowsNoOtherCardsName() {
        // The second spike has no print and no prices, yet the list still shows it as a row.
        File(dir, "interests/average").writeText("""{"average":{"normal":[{"interest_type":"day","percentage":42.5,"present_price":2.85,
            "past_price":1.0,"print":{"name":"Stormcaller Drake","set_name":"Drakes"}},{"interest_type":"day","percentage":20.0}]}}""")
        val spikes = open<SpikesActivity>(Intent(app, SpikesActivity::class.java))
        until("spikes") { rows(spikes, R.id.spikes_recycler_view).size == 2 }
        spikes.findViewById<View>(R.id.orderSwitch).performClick() // the print-less spike moves to the drake's row
        idle()
        // The Stormcaller name appears in exactly one row, so the print-less row shows no card's
        // name.
        assertEquals(1, rows(spikes, R.id.spikes_recycler_view).count { it.contains("Stormcaller") })
    }

    /** What the card screens rest on: the q that CardsAPI builds, has_more paging, 404 as "nothing found". */
    @Test
    fun cardsApiQueryPagingAndNotFound() {
        val found = mutableListOf<String>()
        var empty = 0
        // Arguments: query, page, language, then three callbacks, the first getting the cards and
        // the second counting a nothing-found answer. In pt, "drake stormcaller" finds the card
        // despite the word order, reading back "Stormcaller Drake" and "Set drk".
        CardsAPI().getCards("drake stormcaller", 1, "pt", { cards -> found += cards.map { "${it.name}/${it.setName}" } }, { empty++ }, {})
        CardsAPI().getCards("stormcaller", 1, "en", { cards -> found += cards.map { it.name } }, { empty++ }, {})
        // nameByLayout of the transform card gives its front face, "Lantern Keeper".
        CardsAPI().getCards("Lantern Keeper // Lantern Wraith", 1, "en", { cards -> found += cards.map { it.nameByLayout() } }, { empty++ }, {})
        // Each of the three searches adds exactly one card.
        until("searches") { found.size == 3 }
        assertEquals(setOf("Stormcaller Drake/Set drk", "Stormcaller Drake", "Lantern Keeper"), found.toSet())
        // Splits a mana cost into one string per symbol, keeping two-part symbols such as {W/U}
        // whole.
        assertEquals(listOf("{1}", "{W/U}", "{G/P}"), Card(manaCost = "{1}{W/U}{G/P}").getManaCostFormatted())

        System.setProperty("pelrivo.server.pageSize", "2")
        val more = mutableListOf<Boolean>()
        (1..2).forEach { page -> CardsAPI().getCardsOfSet("nav", page, { _, hasMore -> more += hasMore }, {}, {}) }
        until("set pages") { more.size == 2 }
        // Nav has three cards on pages of two: page 1 reports more, and page 2 doesn't.
        assertEquals(setOf(true, false), more.toSet())

        CardsAPI().getCard("No Such Card", {}, { empty++ }, {})
        CardsAPI().getCards("no such card", 1, "en", {}, { empty++ }, {})
        CardsAPI().getCardsOfSet("nav", 3, { _, _ -> }, { empty++ }, {})
        // Each of these three calls reaches the nothing-found callback: an unknown card name, a
        // search with no match and a set page past the last. None of the earlier calls did, or the
        // count would pass 3.
        until("not found") { empty == 3 }
    }
}
