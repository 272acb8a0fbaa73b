/*
 * Drives the comprehensive-rules screens end to end under Robolectric. A temporary directory holds
 * a rules text that a LocalApiServer serves, and the configuration's bookRulesUrl points at that
 * file before CompetitiveRulesActivity opens. The helpers read each bound RecyclerView row as its
 * joined texts and click the first row containing a fragment, so assertions match what the lists
 * show. The first test walks topic, rule group, rule and glossary, filtering with
 * onQueryTextChange and checking the shared text. The second deletes the served file to show a
 * second open still lists topics, then clears preferences and drops the URL to show only the error
 * dialog.
 */
package br.com.pelrivo

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.pelrivo.stubs.LocalApiServer
import br.com.pelrivo.view.activities.*
import cn.pedant.SweetAlert.SweetAlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.nio.file.Files

/** Job 27: comprehensive rules downloaded from the local server, parsed, cached, browsed, searched and shared. */
@RunWith(RobolectricTestRunner::class)
class RulesJobsTest : AppTest() {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own directory and
     * its own started server.
     */
    private val dir: File = Files.createTempDirectory("rules").toFile()
    private val server = LocalApiServer(dir).start()
    /**
     * This path under the served directory must match the path appended to baseUrl in the
     * bookRulesUrl set by serve().
     */
    private val rulesFile = File(dir, "docs/rules.txt")

    /**
     * The assertions expect only two topic rows from this text, "1 - Game Concepts" and
     * "Glossary". They also expect the Introduction paragraph as the description and the
     * "Example:" line to stay attached to rule 101.1 after a newline. trimIndent strips the shared
     * indentation, so each heading starts its line.
     */
    private val rules = """
        Magic: The Gathering Comprehensive Rules

        Introduction

        This document is the final authority.

        Contents

        1. Game Concepts
        100. General
        101. The Golden Rules
        Glossary
        Credits

        1. Game Concepts

        100. General

        100.1. These rules apply to any game with two or more players.

        100.1a A two-player game begins with only two players.

        101. The Golden Rules

        101.1. Whenever a card's text contradicts these rules, the card takes precedence.
        Example: a continuation line.

        Glossary

        Abandon
        To turn a face-up scheme card face down.

        Active Player
        The player whose turn it is.

        Credits

        The rules team.
        """.trimIndent()

    @Before
    fun serve() {
        // A fresh temporary directory has no docs folder, and writeText fails without it.
        rulesFile.parentFile.mkdirs()
        rulesFile.writeText(rules)
        // bookRules must be true and the URL sits under the "en" key. The plain concatenation
        // needs baseUrl to end with a slash.
        database("""{"Menus":{"Platforms":{"Android":{"maintenance":false,"bookRules":true}}},
            "Configuration":{"bookRulesUrl":{"en":"${server.baseUrl}docs/rules.txt"}}}""")
    }

    @After
    fun stop() = server.stop()

    /**
     * Only laid-out positions have a view holder, so mapNotNull drops the rest and the result can
     * be shorter than itemCount. A list with no adapter gives an empty list.
     */
    private fun rows(list: RecyclerView): List<View> =
        (0 until (list.adapter?.itemCount ?: 0)).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView }

    /**
     * Joins the texts of each row with spaces, which is why callers trim before comparing.
     */
    private fun rows(activity: Activity) = rows(list(activity)).map { texts(it).joinToString(" ") }

    /**
     * Screens without rules_recycler_view are expected to use the RecyclerView itself as the
     * content root. Anything else fails the cast.
     */
    private fun list(activity: Activity): RecyclerView =
        activity.findViewById(R.id.rules_recycler_view) ?: activity.window.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as RecyclerView

    private fun tap(activity: Activity, text: String) {
        // first() throws when no row matches and takes the earliest match, so fragments such as
        // "Golden" or "101.1." must pick out one row.
        rows(list(activity)).first { texts(it).any { t -> t.contains(text) } }.performClick()
        idle()
    }

    /**
     * setup() drives the activity through create, start and resume. The list fills later, so the
     * helper waits on the rows instead of asserting at once.
     */
    private fun rulesScreen(): CompetitiveRulesActivity {
        val screen = Robolectric.buildActivity(CompetitiveRulesActivity::class.java).setup().get()
        until("topics") { rows(screen).isNotEmpty() }
        return screen
    }

    /**
     * Reads the intent wrapped under EXTRA_INTENT in the next activity started from the
     * application and returns its EXTRA_TEXT. The !! fails the test when nothing was shared.
     */
    private fun sharedText() = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)

    @Test
    fun rulesAreDownloadedParsedBrowsedSearchedAndShared() {
        val screen = rulesScreen()
        // Introduction, Contents and Credits must not appear as rows.
        assertEquals(listOf("1 - Game Concepts", "Glossary"), rows(screen).map { it.trim() })
        assertEquals("This document is the final authority.", screen.findViewById<TextView>(R.id.descriptionTextView).text.toString().trim())

        tap(screen, "Game Concepts")
        val topic = next()
        // The topic holds the groups 100 and 101, so two rows are expected.
        until("rule groups") { rows(topic).size == 2 }
        assertEquals("Game Concepts", topic.title)
        (topic as TopicRuleGroupsActivity).onQueryTextChange("golden")
        idle()
        assertEquals(1, rows(topic).size)
        tap(topic, "Golden")
        val group = next()
        until("rules") { rows(group).isNotEmpty() }
        assertEquals("The Golden Rules", group.title)
        tap(group, "101.1.")
        // The shared text is the rule number, " - ", the rule text, and its continuation line
        // after a newline.
        assertEquals("101.1. - Whenever a card's text contradicts these rules, the card takes precedence.\nExample: a continuation line.", sharedText())

        // The first screen is still live, so its Glossary row can be tapped after the rule
        // screens.
        tap(screen, "Glossary")
        val glossary = next() as GlossaryItemsActivity
        until("glossary") { rows(glossary).size == 2 }
        // "whose" appears only in the definition of Active Player, so this checks that the filter
        // searches definitions as well as terms.
        glossary.onQueryTextChange("whose")
        idle()
        assertEquals(1, rows(glossary).size)
        tap(glossary, "Active Player")
        // The shared glossary text is the term, a blank line, then the definition.
        assertEquals("Active Player\n\nThe player whose turn it is.", sharedText())
    }

    @Test
    fun aSecondOpenUsesTheCacheAndNoUrlWithNoCacheSaysSo() {
        // The first open downloads from the server while the file still exists.
        rulesScreen()
        rulesFile.delete()
        // The file is gone from the server, so these topics can only come from the cache.
        assertEquals(listOf("1 - Game Concepts", "Glossary"), rows(rulesScreen()).map { it.trim() })
        // A second open served without a download must show no dialog.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })

        // "<package>_preferences" is the default shared preferences file. commit() writes
        // synchronously, so the next activity starts from empty preferences.
        app.getSharedPreferences("${app.packageName}_preferences", 0).edit().clear().commit()
        // This configuration has no bookRulesUrl node.
        database("""{"Menus":{"Platforms":{"Android":{"maintenance":false,"bookRules":true}}}}""")
        Robolectric.buildActivity(CompetitiveRulesActivity::class.java).setup()
        // The progress closes and the error dialog is the only one showing.
        until("dialog") { ShadowDialog.getShownDialogs().filter { it.isShowing }.map { (it as SweetAlertDialog).contentText } ==
            listOf("Something went wrong. Try again.") }
    }
}
