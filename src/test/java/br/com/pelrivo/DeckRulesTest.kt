/*
 * Unit checks of deck validation, deck export text, Patreon tier parsing, language lookup and the
 * trade binder's migration of old keys. Decks are built in memory with card() and deck(), and
 * valid() runs validateRules before reading isValid. withSpells fills a Standard deck to 60 cards
 * with Islands around the given mana values and adds a sideboard companion when one is named. Only
 * the binder test goes through the database.
 */
package br.com.pelrivo

import br.com.pelrivo.data.firebase.TradeBinder
import br.com.pelrivo.model.firebase.UserDeck
import br.com.pelrivo.model.firebase.UserDeckCard
import br.com.pelrivo.model.general.configurations.PatreonTiers
import br.com.pelrivo.utils.LanguageUtils
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class DeckRulesTest : AppTest() {
    /**
     * A legal card whose quantity is stored as a string, as the model keeps it.
     */
    private fun card(name: String, qty: Int, type: String = "Creature", cmc: Int = 2, companion: Boolean = false) = UserDeckCard().apply {
        this.name = name; quantity = "$qty"; cardType = type; this.cmc = cmc; isLegal = true; isCompanion = companion
    }

    private fun deck(format: String, main: List<UserDeckCard>, side: List<UserDeckCard> = listOf()) = UserDeck().apply {
        this.format = format; mainDeck = main.toMutableList(); sideboard = side.toMutableList()
    }

    /**
     * isValid is read only after validateRules has run on the deck.
     */
    private fun UserDeck.valid() = validateRules().let { isValid }

    /** 56 lands and four copies of one spell of the given mana value. */
    private fun withSpells(vararg cmcs: Int, companion: String = "") =
        deck("Standard", cmcs.mapIndexed { i, cmc -> card("Spell$i", 4, cmc = cmc) } + card("Island", 60 - 4 * cmcs.size, "Basic Land", 0),
            if (companion == "") listOf() else listOf(card(companion, 1, "Legendary Creature", 5, companion = true)))

    @Test
    fun formatTotalsCopiesAndCommanderSize() {
        // withSpells(1, 2, 3) gives 12 spell cards and 60 - 12 = 48 Islands.
        assertTrue(withSpells(1, 2, 3).valid())
        assertFalse(withSpells(1, 2, 3).apply { sideboard!!.add(card("Spell0", 1)) }.valid())  // five copies across main and side
        // One card marked not legal makes the whole deck invalid.
        assertFalse(withSpells(1).apply { mainDeck!![0].isLegal = false }.valid())
        assertFalse(withSpells(1).apply { mainDeck!!.removeAt(0) }.valid())  // 56 cards

        // 99 single cards plus one legendary creature make the 100 a Commander deck needs.
        val commander = (1..99).map { card("C$it", 1) } + card("Leader", 1, "Legendary Creature — Elf")
        assertTrue(deck("Commander", commander).valid())
        // 99 cards is one short for Commander.
        assertFalse(deck("Commander", commander.drop(1)).valid())
        assertFalse(deck("Commander", commander.drop(1) + card("C2", 1)).valid())  // a second copy
    }

    @Test
    fun companionRules() {
        // Lurrus accepts mana values 1 and 2 but rejects a 3, unless that card is an Instant; so
        // the limit skips instants.
        assertTrue(withSpells(1, 2, companion = "Lurrus of the Dream-Den").valid())
        assertFalse(withSpells(1, 3, companion = "Lurrus of the Dream-Den").valid())
        assertTrue(withSpells(1, 3, companion = "Lurrus of the Dream-Den").apply { mainDeck!![1].cardType = "Instant" }.valid())
        // Yorion: 80 cards or more, still four copies at most
        val yorion = { total: Int, copies: Int -> deck("Standard", listOf(card("Spell", copies), card("Island", total - copies, "Basic Land", 0)),
            (1..14).map { card("Side$it", 1) } + card("Yorion, Sky Nomad", 1, "Legendary Creature", 5, companion = true)) }
        // With 14 sideboard cards and Yorion, an 85-card main deck passes, while 80 cards fail on
        // five copies of one spell.
        assertTrue(yorion(85, 4).valid())
        assertFalse(yorion(80, 5).valid())
        // Obosh: only odd mana values besides lands
        assertTrue(withSpells(1, 3, 5, companion = "Obosh, the Preypiercer").valid())
        // Mana value 2 is even, so Obosh rejects it.
        assertFalse(withSpells(1, 2, companion = "Obosh, the Preypiercer").valid())
        // Gyruda: only even mana values
        assertTrue(withSpells(0, 2, 4, companion = "Gyruda, Doom of Depths").valid())
        // The 3 is odd, so Gyruda rejects the deck, while the 0 and the Islands' 0 count as even
        // above.
        assertFalse(withSpells(2, 3, companion = "Gyruda, Doom of Depths").valid())
        // Keruga: mana value 3 or greater
        assertTrue(withSpells(3, 4, companion = "Keruga, the Macrosage").valid())
        // The 2 is below Keruga's minimum of 3.
        assertFalse(withSpells(2, 3, companion = "Keruga, the Macrosage").valid())
    }

    @Test
    fun exportTexts() {
        val deck = deck("Modern", listOf(card("Bolt", 4), card("Mountain", 20, "Land")), listOf(card("Pyroblast", 3)))
        // Arena text has a Deck header and a blank line before Sideboard; MOL text has neither.
        assertEquals("Deck\n4 Bolt\n20 Mountain\n\nSideboard\n3 Pyroblast\n", deck.exportToArena())
        assertEquals("4 Bolt\n20 Mountain\nSideboard\n3 Pyroblast\n", deck.exportToMOL())
        deck.sideboard = mutableListOf()
        // With an empty sideboard, the Sideboard section and its blank line are left out.
        assertEquals("Deck\n4 Bolt\n20 Mountain\n", deck.exportToArena())
        // A deck with no cards gives no MOL text at all.
        assertNull(UserDeck().exportToMOL())
    }

    @Test
    fun patreonTiersAndLanguages() {
        // Tier names match whatever their case; an unknown name gives null.
        assertEquals(PatreonTiers.TASK_MAGE, PatreonTiers.from("iii - TASK MAGE patreon"))
        assertNull(PatreonTiers.from("Gold"))
        // AdMob may show with no tier and with tier I, but not with II or III.
        assertEquals(listOf(true, true, false, false),
            listOf("", "I - Prodigy Patreon", "II - Apprentice Patreon", "III - Task Mage Patreon").map { PatreonTiers.canShowAdMob(it) })

        // The default locale is global to the JVM, so finally puts it back even when an assertion
        // fails.
        val default = Locale.getDefault()
        try {
            // Brazilian Portuguese maps to br and Spanish to es; French, which is not among them,
            // falls back to en.
            assertEquals(listOf("br", "es", "en"), listOf(Locale("pt", "BR"), Locale("es"), Locale("fr")).map { Locale.setDefault(it); LanguageUtils.deviceLanguage })
        } finally {
            Locale.setDefault(default)
        }
        assertEquals("Español", LanguageUtils.getLanguageById(app, "es"))
        // An unknown id gives an empty name.
        assertEquals("", LanguageUtils.getLanguageById(app, "xx"))
    }

    @Test
    fun tradeBinderMigratesOldNumericKeys() {
        // Two want entries sit under numeric keys 0 and 1, and one have entry under a pushed key.
        // Old Count's quantity is a number, not a string.
        database("""{"TradeBinders":{"u1":{"wantBinder":{"0":{"nameOfCard":"Old Want","quantity":"2"},"1":{"nameOfCard":"Old Count","quantity":3}},
            "haveBinder":{"-Nnew":{"cardID":"-Nnew","nameOfCard":"New Have","quantity":"1"}},"notes":"kept"}}}""")
        var loaded: br.com.pelrivo.model.firebase.TradeBinder? = null
        TradeBinder().get("u1", { loaded = it }, {})
        idle()
        // Only Old Want loads; Old Count, with its numeric quantity, is not in the list.
        assertEquals("Old Want", loaded!!.want!!.single().name)
        val stored = FirebaseDatabase.getInstance().toJson("TradeBinders/u1")
        // No key "0" remains. The loaded card is stored under a new key starting with a dash,
        // which is also its cardID, and the have card is still there.
        assertFalse(stored, stored.contains("\"0\""))
        val key = loaded!!.want!!.single().id
        assertTrue(stored, key.startsWith("-") && stored.contains("\"$key\":{\"cardID\":\"$key\"") && stored.contains("New Have"))
        assertTrue(stored, stored.contains("Old Count") && stored.contains("\"notes\":\"kept\""))  // what did not load stays
    }
}
