/*
 * Smoke-tests that each listed screen can be built and brought to resume from an intent without
 * destroying itself. The database is seeded from stubs/data/database.json and a user id is stored
 * first. One list holds bare class intents. The other holds intents built by each screen's
 * newIntent with the extras it needs. Both lists run in one loop inside a single test, so state
 * left by one screen is seen by the next.
 */
package br.com.pelrivo

import android.app.Activity
import android.content.Intent
import br.com.pelrivo.model.firebase.Event
import br.com.pelrivo.model.firebase.MsgGroup
import br.com.pelrivo.model.firebase.Top8Deck
import br.com.pelrivo.model.firebase.UserDeck
import br.com.pelrivo.model.rest.Card
import br.com.pelrivo.utils.UserPreferencesUtils
import br.com.pelrivo.view.activities.*
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ScreensTest : AppTest() {
    @Test
    fun everyActivityInTheManifestOpensFromItsIntent() {
        // The relative path resolves against the working directory of the test run.
        database(File("stubs/data/database.json").readText())
        // Screens that read the stored user find this id.
        UserPreferencesUtils(app).savePreference(key = "userID", value = "-Nsample0000000000001")
        // These screens get an Intent with only the component and no extras.
        val plain = listOf(SplashScreen::class, LoginActivity::class, SignupActivity::class, ForgotPasswordActivity::class,
            HomeActivity::class, AboutActivity::class, SettingsActivity::class, NewsConfigurationActivity::class,
            PushConfigurationActivity::class, SearchLanguageSelectionActivity::class, NotificationsActivity::class,
            PartnersActivity::class, PatreonsActivity::class, SearchCardActivity::class, SpikesActivity::class,
            SpoilersActivity::class, PreviewActivity::class, TopCardsActivity::class, MetagameActivity::class,
            EventsByFormatActivity::class, CompetitiveRulesActivity::class, GlossaryItemsActivity::class,
            ArenaCodesActivity::class, StoresActivity::class, StoreLocatorActivity::class, TournamentLocatorActivity::class,
            MsgGroupsActivity::class, MsgGroupDataActivity::class, UserDecksActivity::class, TradeBinderActivity::class,
            DecklistCounterActivity::class, LifeCounterActivity::class, LifeCounterPremiumActivity::class,
            RoundCalculatorActivity::class).map { Intent(app, it.java) }
        // The same deck with an id, name and format is handed to all five deck screens.
        val deck = UserDeck().apply { id = "d1"; name = "Deck"; format = "Standard" }
        // BackgroundsActivity has no newIntent here, so its "requestCode" extra of 2 is put by
        // hand.
        val withExtras = listOf(
            CardDetailActivity.newIntent(app, "Lightning Bolt"), CardPriceActivity.newIntent(app, "https://example.org/p", "TCG"),
            StoresPurchaseActivity.newIntent(app, Card(name = "Lightning Bolt")), SpoilersActivity.newIntent(app, "smp", "Sample Set"),
            FormatsActivity.newIntent(app, "BANNED_CARDS"), BannedCardsActivity.newIntent(app, "standard"),
            ValidSetsActivity.newIntent(app, "standard"), EventActivity.newIntent(app, Event()),
            Top8DeckActivity.newIntent(app, Top8Deck()), TopicRuleGroupsActivity.newIntent(app, "1"),
            RuleGroupRulesActivity.newIntent(app, "1", "100"), MsgGroupActivity.newIntent(app, MsgGroup()),
            UserDeckActivity.newIntent(app, deck), UserDeckAnalysisActivity.newIntent(app, deck),
            UserDeckNotesActivity.newIntent(app, deck), UserDeckSimulatorActivity.newIntent(app, deck),
            UserDeckVisualizerActivity.newIntent(app, deck), Intent(app, BackgroundsActivity::class.java).putExtra("requestCode", 2))
        for (intent in plain + withExtras) {
            // The class comes from the intent's component name. asSubclass throws if it is not an
            // Activity, which lets a single loop handle both lists.
            val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            // Gives work posted during startup 100 ms to run before the check.
            idle(100)
            // The simple class name is the failure message, so a failing run names the screen.
            assertTrue(type.simpleName, !activity.isDestroyed)
        }
    }
}
