/*
 * Robolectric tests of the deck screens, trade binder and decklist counter for user u1, run
 * against a local cards server and a seeded database. The companion object builds card and deck
 * JSON fragments and lazily starts the server, pointing the cards, mtgstocks and exchange URLs at
 * it through system properties. signedIn touches that server before it writes the database and
 * preferences. Tests open activities from intents, act through menus, RecyclerView rows and
 * dialogs, then read results back with stored() as a UserDeck or with db() as JSON. until polls
 * for results posted later.
 */
package br.com.pelrivo

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import br.com.pelrivo.model.firebase.UserDeck
import br.com.pelrivo.stubs.LocalApiServer
import br.com.pelrivo.utils.UserPreferencesUtils
import br.com.pelrivo.view.activities.*
import com.github.mikephil.charting.charts.PieChart
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.nio.file.Files
import com.google.gson.JsonParser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

@RunWith(RobolectricTestRunner::class)
class DecksJobsTest : AppTest() {
    companion object {
        /** The sample cards plus a companion card, served by the local cards host. */
        private val server: LocalApiServer by lazy {
            val dir = Files.createTempDirectory("cards").toFile()
            val cards = JsonParser().parse(File("stubs/data/api/cards.json").readText()).asJsonArray
            cards.add(JsonParser().parse(cards[0].toString()).asJsonObject.apply { addProperty("name", "Lurrus of the Dream-Den") })
            cards.add(JsonParser().parse(cards[0].toString()).asJsonObject.apply { addProperty("name", "Faceless Token"); remove("image_uris") })
            File(dir, "cards.json").writeText(cards.toString())
            LocalApiServer(dir).start().also {
                System.setProperty("pelrivo.cards.url", it.baseUrl)
                System.setProperty("pelrivo.mtgstocks.url", it.baseUrl)
                System.setProperty("pelrivo.exchange.url", it.baseUrl)
            }
        }

        /**
         * Card JSON as a stored deck holds it: quantity as a string, cmc as a number, and a
         * picture URL built from the name.
         */
        fun card(name: String, qty: Int, type: String = "Creature", cmc: Int = 2, foil: Boolean = false) =
            """{"nameOfCard":"$name","quantity":"$qty","cardType":"$type","cmc":$cmc,"legalitie":true,"set":"smp",
               "edition":"Sample","isFoil":$foil,"imageCard":"https://example.org/$name.jpg"}"""

        /** 11 spells of 4 copies and 16 lands: a legal 60-card main deck. */
        val sixty = (1..11).map { card("Spell$it", 4) } + card("Island", 16, "Basic Land — Island", 0)

        /**
         * One deck entry keyed by its id, ready to be joined inside the Decks/u1 object. more is
         * pasted raw after the sideboard, so it must start with a comma.
         */
        fun deck(id: String, name: String, format: String, main: List<String>, side: List<String> = listOf(), more: String = "") =
            """"$id":{"deckID":"$id","decksName":"$name","formato":"$format","isValid":false,"deckImage":"https://example.org/c.jpg",
               "mainDeck":[${main.joinToString(",")}],"sideboard":[${side.joinToString(",")}]$more}"""
    }

    private fun signedIn(vararg decks: String, more: String = "") {
        // Reading server forces the lazy start, so the URL properties are set before any activity
        // is built.
        server
        // The Android maintenance flag is stored as false. Decks go under Decks/u1, and more is
        // appended as further top-level nodes.
        database("""{"Menus":{"Platforms":{"Android":{"maintenance":false}}},"Decks":{"u1":{${decks.joinToString(",")}}}$more}""")
        UserPreferencesUtils(app).savePreference(key = "userID", value = "u1")
        UserPreferencesUtils(app).savePreference(key = "preferences_searchLanguage", value = "en")
    }

    private fun db(path: String) = FirebaseDatabase.getInstance().toJson(path)

    /**
     * Reads one deck with a single-value listener and idles so the read can deliver; the !! fails
     * the test if the path holds no deck.
     */
    private fun stored(path: String): UserDeck {
        var deck: UserDeck? = null
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { deck = snapshot.getValue(UserDeck::class.java) }
            override fun onCancelled(error: DatabaseError) {}
        })
        idle()
        return deck!!
    }

    /** Waits for what the OkHttp threads post back. */
    private fun until(what: String, condition: () -> Boolean) {
        // Up to 100 rounds of idle, check and a 50 ms sleep, then an error naming what was
        // awaited.
        repeat(100) { idle(); if (condition()) return; Thread.sleep(50) }
        error("timed out: $what")
    }

    /**
     * Builds the class named by the intent's component, so the intent must be explicit. The cast
     * is unchecked, so a wrong T fails only where the result is used.
     */
    private fun <T : Activity> open(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get().also { idle(100) }
    }

    /** The intent as a device hands it to the next activity: through a Parcel, so its deck is a copy. */
    private fun parcelled(intent: Intent): Intent = android.os.Parcel.obtain().run {
        // setDataPosition(0) rewinds before reading. The copy's extras are new objects, so the
        // screen that receives them cannot change the sender's deck in place.
        intent.writeToParcel(this, 0); setDataPosition(0); Intent.CREATOR.createFromParcel(this).also { recycle() }
    }

    private fun menu(activity: Activity, id: Int) { activity.onOptionsItemSelected(RoboMenuItem(id)); idle() }

    private fun sweetConfirm() {
        ShadowDialog.getLatestDialog().findViewById<View>(cn.pedant.SweetAlert.R.id.confirm_button).performClick(); idle()
    }

    /**
     * Content text of the latest dialog; if that view is missing, the null text turns into the
     * string "null".
     */
    private fun sweetText() = ShadowDialog.getLatestDialog().findViewById<TextView>(cn.pedant.SweetAlert.R.id.content_text)?.text.toString()

    /**
     * Dialog of the DialogFragment added under this tag; the casts fail if the tag is missing or
     * the dialog is not an AlertDialog.
     */
    private fun alert(activity: FragmentActivity, tag: String) =
        (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog

    private fun RecyclerView.row(i: Int): View {
        // Measuring 1080 wide and up to 20000 tall, then laying out, makes the RecyclerView bind
        // its rows, so any row within that height has a view holder.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
        layout(0, 0, 1080, 20000)
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun grantStorage() = shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    @Test
    fun myDecksListFilterEmptyMessageAndDelete() {
        // d1 holds a land, two creatures and an instant. They are listed as Mountain, Beta, Zeta,
        // Alpha: the land first, the creatures by name, and the instant Alpha after them.
        signedIn(deck("d1", "Mono Red", "Standard", listOf(card("Zeta", 4), card("Mountain", 20, "Basic Land", 0), card("Alpha", 4, "Instant"), card("Beta", 4))),
            deck("d2", "Tron", "Modern", listOf()))
        val activity = open<UserDecksActivity>(Intent(app, UserDecksActivity::class.java))
        val list = activity.findViewById<RecyclerView>(R.id.decks_recycler_view)
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals(listOf("Mountain", "Beta", "Zeta", "Alpha"), activity.viewModel.getDecks()[0].mainDeck!!.map { it.name })

        menu(activity, R.id.item_filter)
        // Filter row 2 is Modern, which leaves only Tron.
        alert(activity, "filter").listView.performItemClick(null, 2, 0)  // Modern
        alert(activity, "filter").getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals("Tron", list.row(0).findViewById<TextView>(R.id.deckNameTextView).text)

        menu(activity, R.id.item_filter)
        // Tapping Modern again clears it and row 6 picks Historic, which neither deck has, so the
        // empty-format message shows.
        alert(activity, "filter").listView.performItemClick(null, 2, 0)
        alert(activity, "filter").listView.performItemClick(null, 6, 0)  // Historic only
        alert(activity, "filter").getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(activity.getString(R.string.no_decks_for_format), activity.findViewById<TextView>(R.id.noDecksTextView).text)

        menu(activity, R.id.item_clear_filter_decks)
        // With the filter cleared, row 1 is Tron. Once its deletion is confirmed, it leaves both
        // the database and the list.
        list.row(1).findViewById<View>(R.id.trashImageView).performClick(); idle()
        sweetConfirm()
        assertFalse(db("Decks/u1").contains("Tron"))
        assertEquals(1, list.adapter!!.itemCount)
    }

    @Test
    fun creatingADeckPushesItAndOpensTheEditorUntilTheLimit() {
        // Two decks exist, so one more may be created.
        signedIn(deck("d1", "A", "Standard", listOf()), deck("d2", "B", "Modern", listOf()))
        val activity = open<UserDecksActivity>(Intent(app, UserDecksActivity::class.java))
        menu(activity, R.id.item_add_new)
        val dialog = alert(activity, "deck_info")
        dialog.findViewById<EditText>(R.id.deckNameEditText)!!.setText("Burn")
        // Format index 2 is stored as Pioneer.
        dialog.findViewById<Spinner>(R.id.deckFormatSpinner)!!.setSelection(2)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertTrue(db("Decks/u1"), db("Decks/u1").contains("\"decksName\":\"Burn\"") && db("Decks/u1").contains("\"formato\":\"Pioneer\""))
        // The new deck opens in the editor with its name as the title.
        val editor = next()
        assertTrue(editor is UserDeckActivity && editor.title == "Burn")

        // A third deck reaches the limit of 3 for a user with no tier, the value
        // deckLimitFollowsThePatreonTier checks.
        menu(activity, R.id.item_add_new)
        assertEquals(activity.getString(R.string.limit_decks_error_message), sweetText())
        // The limit counts all the account's decks, whatever the format filter shows.
        menu(activity, R.id.item_filter)
        alert(activity, "filter").listView.performItemClick(null, 2, 0)  // Modern: 1 of the 3 decks
        alert(activity, "filter").getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        menu(activity, R.id.item_add_new)
        assertEquals(activity.getString(R.string.limit_decks_error_message), sweetText())
    }

    @Test
    fun deckEditorSearchesAndAddsToMainAndSideWithTheCompanionPrompt() {
        // Yorion is marked as a companion card in the sideboard and is also named as the deck's
        // companion.
        val yorion = card("Yorion, Sky Nomad", 1).replaceFirst("{", "{\"companion\":true,")
        signedIn(deck("d1", "Cats", "Standard", listOf(card("Spell1", 2)), listOf(yorion), ""","companion":"Yorion, Sky Nomad""""))
        val activity = open<UserDeckActivity>(UserDeckActivity.newIntent(app, stored("Decks/u1/d1")))
        val pager = activity.findViewById<ViewPager>(R.id.viewPager)

        // Tab 0 adds to the main deck and tab 1 to the sideboard. One plus tap makes quantity 2;
        // on the sideboard tab a minus tap brings it back to 1 before adding.
        fun searchAndAdd(tab: Int, name: String) {
            pager.currentItem = tab; idle()
            // The visible search page is the resumed fragment holding a card name field.
            val page = activity.supportFragmentManager.fragments.first { it.isResumed && it.view?.findViewById<View>(R.id.cardNameEditText) != null }.requireView()
            page.findViewById<EditText>(R.id.cardNameEditText).setText(name)
            page.findViewById<View>(R.id.searchImageView).performClick()
            val results = page.findViewById<RecyclerView>(R.id.cardsRecyclerView)
            // Both search tabs show the shared view model's results: wait for this search's own.
            until("search $name") { (results.adapter?.itemCount ?: 0) > 0 &&
                results.row(0).findViewById<TextView>(R.id.cardNameTextView).text.contains(name) }
            val row = results.row(0)
            // Each result shows its Standard legality.
            assertEquals("Standard Legal", row.findViewById<TextView>(R.id.legalityTextView).text)
            row.findViewById<View>(R.id.plusImageView).performClick()
            if (tab == 1) row.findViewById<View>(R.id.minusImageView).performClick()
            row.findViewById<View>(R.id.addButton).performClick(); idle()
        }

        searchAndAdd(0, "Ember")
        // Ember Sprite is stored in the main deck with number 1 and quantity 2.
        assertTrue(db("Decks/u1/d1"), db("Decks/u1/d1/mainDeck").contains("\"nameOfCard\":\"Ember Sprite\",\"number\":\"1\",\"quantity\":\"2\""))
        // A search whose only card has no picture shows none of the earlier results.
        val page = activity.supportFragmentManager.fragments.first { it.isResumed && it.view?.findViewById<View>(R.id.cardNameEditText) != null }.requireView()
        page.findViewById<EditText>(R.id.cardNameEditText).setText("Faceless")
        page.findViewById<View>(R.id.searchImageView).performClick()
        // Faceless Token has no image_uris, so this search lists nothing.
        until("no results") { page.findViewById<RecyclerView>(R.id.cardsRecyclerView).adapter!!.itemCount == 0 }
        searchAndAdd(1, "Lurrus")
        // Adding Lurrus to the sideboard first asks whether it is the companion, then whether it
        // should replace Yorion. After both confirmations, the deck names Lurrus, and its
        // sideboard holds exactly one companion card.
        assertEquals(String.format(activity.getString(R.string.add_companion), "Lurrus of the Dream-Den"), sweetText())
        sweetConfirm()
        assertEquals("Replace Yorion, Sky Nomad with Lurrus of the Dream-Den as the companion of this deck?", sweetText())
        sweetConfirm()
        val deck = stored("Decks/u1/d1")
        assertEquals("Lurrus of the Dream-Den", deck.companion)
        assertEquals("Lurrus of the Dream-Den", deck.sideboard!!.single { it.isCompanion }.name)
    }

    @Test
    fun deckListEditsQuantityFoilCoverRemoveRenameAndDuplicate() {
        // Spell2's picture URL is blanked, and the deck's companion is Lurrus, so the duplicate
        // below can be checked for it.
        signedIn(deck("d1", "Elves", "Standard", listOf(card("Ember Sprite", 3), card("Spell2", 1).replace("https://example.org/Spell2.jpg", "")), more = ""","companion":"Lurrus of the Dream-Den""""))
        val activity = open<UserDeckActivity>(UserDeckActivity.newIntent(app, stored("Decks/u1/d1")))
        val list = activity.findViewById<RecyclerView>(R.id.userdeckcards_recycler_view)
        // Row 1 shows Ember Sprite and row 2 Spell2, as the steps below use them.
        val row = list.row(1)
        assertEquals("Standard Legal", row.findViewById<TextView>(R.id.legalityTextView).text)
        // Spell2 has no picture: its row, rebound after the update, drops the one it showed.
        val picture = BitmapDrawable(app.resources, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        list.row(2).findViewById<ImageView>(R.id.cardImageView).setImageDrawable(picture)
        // Plus takes 3 to 4, the switch sets foil, and add saves both in one write.
        row.findViewById<View>(R.id.plusImageView).performClick()
        row.findViewById<View>(R.id.foilSwitch).performClick()
        row.findViewById<View>(R.id.addButton).performClick(); idle()
        assertNotSame(picture, list.row(2).findViewById<ImageView>(R.id.cardImageView).drawable)
        val updated = stored("Decks/u1/d1").mainDeck!!.first { it.name == "Ember Sprite" }
        assertTrue(updated.quantity == "4" && updated.isFoil)

        // Tapping a row and confirming makes that card the cover. The new URL comes from the local
        // server, hence the wait.
        list.row(1).performClick(); idle()
        sweetConfirm()
        until("cover") { db("Decks/u1/d1/deckImage").contains("art_crop") || db("Decks/u1/d1/deckImage").contains("/art") }

        list.row(2).findViewById<View>(R.id.foilSwitch).performClick() // toggled, not saved
        // Removing row 2 and confirming deletes Spell2 from the stored deck.
        list.row(2).findViewById<View>(R.id.removeImageView).performClick(); idle()
        sweetConfirm()
        assertFalse(db("Decks/u1/d1").contains("Spell2"))

        // Renaming goes through the deck_update dialog.
        menu(activity, R.id.item_deck_update_info)
        val rename = alert(activity, "deck_update")
        rename.findViewById<EditText>(R.id.deckNameEditText)!!.setText("Faeries")
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        // The chosen cover stays after the later saves (removal, rename).
        assertEquals("Faeries" to "https://example.org/cards/1/art_crop.jpg", stored("Decks/u1/d1").let { it.name to it.coverImageURL })

        // Duplicating adds a deck named with the Copy suffix. The copy also stores the companion,
        // so the companion name appears twice under Decks/u1.
        menu(activity, R.id.item_deck_duplicate)
        assertTrue(db("Decks/u1"), db("Decks/u1").contains("\"decksName\":\"Faeries Copy\""))
        // The copy keeps the companion too.
        assertEquals(2, Regex("\"companion\":\"Lurrus of the Dream-Den\"").findAll(db("Decks/u1")).count())
    }

    @Test
    fun exportsWriteTheArenaAndMolFilesOnTheSheetAsset() {
        grantStorage()
        // Eight cards in Modern make an illegal deck, so the illegal-deck success message is
        // shown.
        signedIn(deck("d1", "Ramp", "Modern", listOf(card("Spell1", 4), card("Forest", 2, "Basic Land")), listOf(card("Spell9", 2))))
        val activity = open<UserDeckActivity>(UserDeckActivity.newIntent(app, stored("Decks/u1/d1")))
        val dir = activity.getExternalFilesDir(null)!!
        // Exports are written to the app's external files directory.
        menu(activity, R.id.item_deck_export_arena)
        assertEquals("Deck\n4 Spell1\n2 Forest\n\nSideboard\n2 Spell9\n", File(dir, "ARENA_DECK_EXPORT.txt").readText())
        assertEquals(activity.getString(R.string.deck_export_arena_success_ilegal), sweetText())
        // The MOL file leaves out the Deck header and the blank line.
        menu(activity, R.id.item_deck_export_mol)
        assertEquals("4 Spell1\n2 Forest\nSideboard\n2 Spell9\n", File(dir, "MOL_DECK_EXPORT.txt").readText())
        // Without the legacy write permission, which this platform never grants, the export still writes.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        File(dir, "ARENA_DECK_EXPORT.txt").delete()
        // The export repeats with the permission denied and must create the file again.
        menu(activity, R.id.item_deck_export_arena)
        assertTrue(File(dir, "ARENA_DECK_EXPORT.txt").exists())
        // The sheet is drawn on its asset; Robolectric has no native PdfDocument, so the PDF itself is not made here.
        val sheet = android.graphics.BitmapFactory.decodeFile(activity.getFileFromAssets(activity, "deck_registration_sheet.jpg").absolutePath)
        // The decoded asset is more than 700 by 970 pixels.
        assertTrue(sheet.width > 700 && sheet.height > 970)
    }

    @Test
    fun visualizerLaysOutItsRowsAndExportsTheJpeg() {
        grantStorage()
        // Opens the visualizer on an in-memory deck and counts the card images placed at x 0, the
        // first column.
        fun columnOne(format: String, main: List<String>, companion: String = ""): Int {
            val deck = UserDeck().apply {
                this.format = format; this.companion = companion
                mainDeck = main.map { name -> br.com.pelrivo.model.firebase.UserDeckCard().apply { this.name = name; quantity = "1"; imageURL = "https://example.org/$name.jpg" } }.toMutableList()
                sideboard = mutableListOf()
            }
            val activity = open<UserDeckVisualizerActivity>(UserDeckVisualizerActivity.newIntent(app, deck))
            val container = activity.findViewById<android.view.ViewGroup>(R.id.cardsContainerConstraintLayout)
            return (0 until container.childCount).map { container.getChildAt(it) }.count { it is ImageView && it.x == 0f }
        }
        // 60 cards: rows 1-3 of 4 per column and row 4 of 3; commander: 6 rows of 4 and a last of 1; Yorion: 5 rows of 4
        assertEquals(15, columnOne("Standard", (1..60).map { "c$it" }))
        assertEquals(25, columnOne("Commander", (1..100).map { "c$it" }))
        assertEquals(20, columnOne("Standard", (1..80).map { "c$it" }, "Yorion, Sky Nomad"))

        // sixty is a legal 60-card main deck, so the export has a full layout to draw.
        signedIn(deck("d1", "V", "Standard", sixty))
        val activity = open<UserDeckVisualizerActivity>(UserDeckVisualizerActivity.newIntent(app, stored("Decks/u1/d1")))
        // The JPEG goes to the app's external files directory.
        menu(activity, R.id.item_export)
        assertTrue(File(activity.getExternalFilesDir(null), "pelrivo_deckvisualizer.jpg").length() > 0)
        // This platform never grants the legacy write permission, which the app's own folder doesn't need.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The old file is deleted first, so a non-empty length proves this export wrote it.
        val jpeg = File(activity.getExternalFilesDir(null), "pelrivo_deckvisualizer.jpg").apply { delete() }
        menu(activity, R.id.item_export)
        assertTrue(jpeg.length() > 0)
    }

    @Test
    fun analysisDrawsTheTypePieAndCounts() {
        // sixty.drop(2) removes Spell1 and Spell2, leaving 36 creature cards and 16 Islands. Bolt
        // and Golem bring the main deck back to 60, with 36 + 4 = 40 creatures.
        signedIn(deck("d1", "Mix", "Standard", sixty.drop(2) + card("Bolt", 4, "Instant") + card("Golem", 4, "Artifact Creature"), listOf(card("Side", 2))))
        val activity = open<UserDeckAnalysisActivity>(UserDeckAnalysisActivity.newIntent(app, stored("Decks/u1/d1")))
        val entries = activity.findViewById<PieChart>(R.id.pieChart).data!!.dataSet.entries
        // Instant 4, Artifact 4, Creature 40 (the golem counts twice), Land 16
        assertEquals(listOf(4f, 4f, 40f, 16f), entries.map { it.y })
        assertEquals("16", activity.findViewById<TextView>(R.id.landsValueTextView).text)
        assertEquals("40", activity.findViewById<TextView>(R.id.creaturesValueTextView).text)
        assertEquals("Legal", activity.findViewById<TextView>(R.id.legalityValueTextView).text)
    }

    @Test
    fun notesAreAddedEditedAndDeletedWithTheDeck() {
        signedIn(deck("d1", "N", "Standard", listOf(card("Spell1", 4))))
        val editor = open<UserDeckActivity>(UserDeckActivity.newIntent(app, stored("Decks/u1/d1")))
        // Adds one copy of the card in row 1 and saves, so each call raises the main count by one.
        fun editorAddsOne() = editor.findViewById<RecyclerView>(R.id.userdeckcards_recycler_view).row(1).run {
            findViewById<View>(R.id.plusImageView).performClick()
            findViewById<View>(R.id.addButton).performClick(); idle()
        }
        menu(editor, R.id.item_deck_notes)
        // The notes screen opens from the intent the editor started, passed through a Parcel as a
        // device would pass it.
        var activity = open<UserDeckNotesActivity>(parcelled(shadowOf(app).nextStartedActivity))
        menu(activity, R.id.item_add_new)
        // Saving an empty note is refused with a message.
        alert(activity, "user_note").getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals("Please fill in the title and the text of the note.", sweetText())
        menu(activity, R.id.item_add_new)
        var dialog = alert(activity, "user_note")
        // The title is trimmed before it is saved.
        dialog.findViewById<EditText>(R.id.titleEditText)!!.setText(" Plan ")
        dialog.findViewById<EditText>(R.id.noteEditText)!!.setText("Go wide")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals("Plan", stored("Decks/u1/d1").notes!!.single().title)

        val list = activity.findViewById<RecyclerView>(R.id.notes_recycler_view)
        // Tapping the row opens the same dialog for editing; the note is replaced, not added.
        list.row(0).performClick(); idle()
        dialog = alert(activity, "user_note")
        dialog.findViewById<EditText>(R.id.noteEditText)!!.setText("Go tall")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals("Go tall", stored("Decks/u1/d1").notes!!.single().note)
        // The device's Back hands the deck back as Up does: the editor's next save keeps the note.
        activity.onBackPressed(); idle()
        // The editor's save must carry the note handed back by Back rather than its own older
        // copy.
        editorAddsOne()
        assertEquals("Go tall", stored("Decks/u1/d1").notes?.single()?.note)

        menu(editor, R.id.item_deck_notes)
        activity = open<UserDeckNotesActivity>(parcelled(shadowOf(app).nextStartedActivity))
        // Deleting the only note leaves notes empty and shows the empty view.
        activity.findViewById<RecyclerView>(R.id.notes_recycler_view).row(0).findViewById<View>(R.id.trashImageView).performClick(); idle()
        sweetConfirm()
        assertTrue(stored("Decks/u1/d1").notes.isNullOrEmpty())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.noNotesConstraintLayout).visibility)
        // After Up, the tab titles count the deck handed back as the editor edits it.
        activity.onSupportNavigateUp(); idle()
        // The deck and its notes go to this app alone.
        assertEquals(app.packageName, shadowOf(app).broadcastIntents.last().`package`)
        // Spell1 had 4 copies. Two editorAddsOne calls make 6, which the Main tab title counts.
        editorAddsOne()
        assertEquals("Main (6)", editor.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tabLayout).getTabAt(0)!!.text)
    }

    @Test
    fun aNoteEditedWhileTheScreenIsRecreatedIsUpdatedNotAdded() {
        // The deck starts with one note.
        signedIn(deck("d1", "N", "Standard", listOf(card("Spell1", 4)), more = ""","notes":[{"title":"Plan","note":"Go wide"}]"""))
        val screen = Robolectric.buildActivity(UserDeckNotesActivity::class.java, UserDeckNotesActivity.newIntent(app, stored("Decks/u1/d1"))).setup()
        idle(100)
        screen.get().findViewById<RecyclerView>(R.id.notes_recycler_view).row(0).performClick(); idle()
        // The activity is recreated while the edit dialog is open, and the dialog must still know
        // which note it edits.
        screen.recreate(); idle()
        val dialog = alert(screen.get(), "user_note")
        dialog.findViewById<EditText>(R.id.noteEditText)!!.setText("Go tall")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        // Exactly one note remains, now with the new text.
        assertEquals(listOf("Go tall"), stored("Decks/u1/d1").notes!!.map { it.note })
    }

    @Test
    fun simulatorDealsSevenDrawsFromTheTopAndScryMovesItToTheBottom() {
        // Picture URLs are stripped, so the simulator loads none.
        signedIn(deck("d1", "S", "Standard", sixty.map { it.replace("https://example.org/", "") })) // no picture URLs
        val activity = open<UserDeckSimulatorActivity>(UserDeckSimulatorActivity.newIntent(app, stored("Decks/u1/d1")))
        val hand = activity.findViewById<RecyclerView>(R.id.initial_hand_recycler_view)
        val draws = activity.findViewById<RecyclerView>(R.id.draws_recycler_view)
        // Seven cards are dealt, and 60 - 7 = 53 stay in the library.
        assertEquals(7, hand.adapter!!.itemCount)
        assertEquals(53, activity.maindeck.size)

        var before = activity.maindeck.toList()
        activity.findViewById<View>(R.id.drawTextView).performClick(); idle()
        assertEquals(1, draws.adapter!!.itemCount)
        // A draw takes the top card.
        assertEquals(before.drop(1), activity.maindeck)

        // topCard is the card that scry will move.
        val next = activity.topCard
        before = activity.maindeck.toList()
        // Scry's negative button puts the top card under the rest.
        activity.findViewById<View>(R.id.scryTextView).performClick(); idle()
        alert(activity, "scry").getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); idle()
        assertEquals(before.drop(1) + next, activity.maindeck)

        // Restart clears the draws and deals again, leaving 53.
        activity.findViewById<View>(R.id.restartTextView).performClick(); idle()
        assertEquals(0, draws.adapter!!.itemCount)
        assertEquals(53, activity.maindeck.size)

        // A hand row bound again, as a scroll recycles it, drops the picture of the card it showed.
        val row = hand.getChildViewHolder(hand.row(0))
        val picture = BitmapDrawable(app.resources, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        row.itemView.findViewById<ImageView>(R.id.list_item_simulator_card_imageview).setImageDrawable(picture)
        // Rebinding the row to position 1, as a scroll would, must drop the picture set on it.
        hand.adapter!!.bindViewHolder(row, 1)
        assertNotSame(picture, row.itemView.findViewById<ImageView>(R.id.list_item_simulator_card_imageview).drawable)
    }

    @Test
    fun tradeBinderMigratesListsAddsUpdatesRemovesAndDeletesAll() {
        // Want entries sit under numeric keys, which opening the binder must replace.
        signedIn(more = ""","TradeBinders":{"u1":{"wantBinder":{"0":{"nameOfCard":"Old Want","quantity":"1","set":"smp"},
            "1":{"nameOfCard":"Other Want","quantity":"1","set":"smp"}}}}""")
        val activity = open<TradeBinderActivity>(Intent(app, TradeBinderActivity::class.java))
        // Opening the binder has already rewritten the keys in the database.
        assertFalse(db("TradeBinders/u1"), db("TradeBinders/u1").contains("\"0\""))
        val pager = activity.findViewById<ViewPager>(R.id.viewPager)
        fun list() = activity.supportFragmentManager.fragments.first { it.isResumed && it.view?.findViewById<View>(R.id.trade_binder_cards_recycler_view) != null }
            .requireView().findViewById<RecyclerView>(R.id.trade_binder_cards_recycler_view)
        var row = list().row(0)
        assertEquals("Old Want", row.findViewById<TextView>(R.id.cardNameTextView).text)
        // Plus makes 2 and the switch sets foil; the action button saves both, with English as the
        // language.
        row.findViewById<View>(R.id.plusImageView).performClick()
        row.findViewById<View>(R.id.foilSwitch).performClick()
        row.findViewById<View>(R.id.actionButton).performClick(); idle()
        assertTrue(db("TradeBinders/u1"), db("TradeBinders/u1").contains("\"isFoil\":true,\"language\":\"English\",\"nameOfCard\":\"Old Want\",\"quantity\":\"2\""))
        // Row 1, Other Want, is removed after confirm, and a message reports the removal.
        list().row(1).findViewById<View>(R.id.removeImageView).performClick(); idle()
        sweetConfirm()
        assertEquals("Card removed from the binder.", sweetText())
        assertFalse(db("TradeBinders/u1").contains("Other Want"))

        // Tab 2 is the search page. Spinner index 2 sends added cards to the HAVE list, as the
        // message shows.
        pager.currentItem = 2; idle()
        activity.findViewById<Spinner>(R.id.spinner).setSelection(2)
        val page = activity.supportFragmentManager.fragments.first { it.isResumed && it.view?.findViewById<View>(R.id.cardNameEditText) != null }.requireView()
        page.findViewById<EditText>(R.id.cardNameEditText).setText("Grove")
        page.findViewById<View>(R.id.searchImageView).performClick()
        val results = page.findViewById<RecyclerView>(R.id.cardsRecyclerView)
        until("search") { (results.adapter?.itemCount ?: 0) > 0 }
        results.row(0).findViewById<View>(R.id.addButton).performClick(); idle()
        assertEquals("Card added to the binder: HAVE", sweetText())
        assertTrue(db("TradeBinders/u1/haveBinder"), db("TradeBinders/u1/haveBinder").contains("Grove Warden"))

        pager.currentItem = 0; idle()
        // On tab 0, delete-all clears the WANT list only; the HAVE card stays.
        activity.findViewById<View>(R.id.deleteTextView).performClick(); idle()
        assertEquals("Delete all cards of the WANT list?", sweetText())
        sweetConfirm()
        assertFalse(db("TradeBinders/u1").contains("Old Want"))
        assertTrue(db("TradeBinders/u1").contains("Grove Warden"))
    }

    @Test
    fun decklistCounterChipsAndTotal() {
        signedIn()
        val activity = open<DecklistCounterActivity>(Intent(app, DecklistCounterActivity::class.java))
        val chips = activity.findViewById<RecyclerView>(R.id.quantitiesRecyclerView)
        val total = activity.findViewById<TextView>(R.id.textViewTotal)
        // 3 + 4 + 1 = 8, with one chip per tap; chip row 1 shows the 4.
        listOf(R.id.textViewMoreThree, R.id.textViewMoreFour, R.id.textViewMoreOne).forEach { activity.findViewById<View>(it).performClick() }
        assertEquals("8", total.text)
        assertEquals(" + 4", chips.row(1).findViewById<TextView>(R.id.quantityTextView).text.toString())
        // Remove takes off the last chip, the 1, leaving 7 and two chips.
        activity.findViewById<View>(R.id.textViewRemove).performClick()
        assertEquals("7", total.text)
        assertEquals(2, chips.adapter!!.itemCount)
        // Restart asks first. After confirm, the total is 0 with no chips.
        activity.findViewById<View>(R.id.textViewRestart).performClick(); idle()
        sweetConfirm()
        assertEquals("0", total.text)
        assertEquals(0, chips.adapter!!.itemCount)
    }

    @Test
    fun deckLimitFollowsThePatreonTier() {
        // Patreons is empty, so only the stored tier decides the limit.
        signedIn(more = ""","Patreons":{}""")
        val prefs = UserPreferencesUtils(app)
        val limits = listOf("", "I - Prodigy Patreon", "iii - task mage patreon").map {
            prefs.savePreference(key = "patreonTier", value = it)
            br.com.pelrivo.viewModel.UserDecksViewModel(app).getQuantityDecksLimit()
        }
        assertEquals(listOf(3, 5, 999), limits)
    }

    @Test
    fun aMissingUserIdShowsTheSessionDialogAndReturnsToLogin() {
        signedIn(deck("d1", "Lost", "Standard", listOf(card("Spell1", 4))))
        val deck = stored("Decks/u1/d1")
        // The deck was read while u1 was set; the user ID is blanked before the editor opens.
        UserPreferencesUtils(app).savePreference(key = "userID", value = "")
        val activity = open<UserDeckActivity>(UserDeckActivity.newIntent(app, deck))
        menu(activity, R.id.item_deck_update_info)
        // Saving the rename with no user ID shows the session message, and confirming it leads to
        // LoginActivity.
        alert(activity, "deck_update").getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(activity.getString(R.string.session_error_message), sweetText())
        sweetConfirm()
        assertTrue(next() is LoginActivity)

        // Without a user the decks and the binder fail to load, and their loading flags are cleared.
        val decks = br.com.pelrivo.viewModel.UserDecksViewModel(app).apply { list() }
        val binder = br.com.pelrivo.viewModel.TradeBindersViewModel(app).apply { load() }
        idle()
        assertEquals(false, decks.loadingVisibility.value)
        assertEquals(false, binder.loadingVisibility.value)
    }
}
