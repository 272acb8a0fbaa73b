/*
 * Runs a draw simulation for a user's deck. The deck arrives as an intent extra and is expanded
 * into one list entry per copy, then shuffled. Seven entries are dealt into the opening hand and
 * the rest stay in maindeck, with index 0 as the top card. The restart, draw and scry buttons take
 * cards from the front of maindeck and rebuild the grid adapters. The scry dialog reads topCard
 * and calls back to keep that card on top or move it to the bottom.
 */
package br.com.pelrivo.view.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.pelrivo.R
import br.com.pelrivo.extensions.recyclerView.InsetItemDecoration
import br.com.pelrivo.model.firebase.UserDeck
import br.com.pelrivo.model.firebase.UserDeckCard
import br.com.pelrivo.view.activities.base.BaseActivity
import br.com.pelrivo.view.adapters.DeckSimulatorAdapter
import br.com.pelrivo.view.fragments.SimulatorScryFragment
import kotlin.math.roundToInt

class UserDeckSimulatorActivity : BaseActivity(), SimulatorScryFragment.SimulatorScryFragmentListener {

    private var userDeck: UserDeck? = null
    /**
     * Holds the remaining library in draw order. Draw, scry, the bottom callback and topCard all
     * treat index 0 as the top card.
     */
    var maindeck: MutableList<UserDeckCard> = mutableListOf()
    private var initialHand: MutableList<UserDeckCard> = mutableListOf()

    private var adapterInitialHand: DeckSimulatorAdapter? = null

    private var draws: MutableList<UserDeckCard> = mutableListOf()
    private var adapterDraws: DeckSimulatorAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupCloseButton()
        title = getString(R.string.deck_simulator)

        userDeck = intent.extras?.getParcelable(USER_DECK)

        // The steps run in this order for two reasons. setupRecyclers and loadInitialHand look up
        // views in the layout inflated just before them. configureListeners checks maindeck only
        // after the hand has been dealt.
        verifyInternetAndLoadView {
            setContentView(R.layout.activity_user_deck_simulator)
            setupRecyclers()
            loadInitialHand()
            configureListeners()
        }
    }

    override fun onResume() {
        super.onResume()
        logScreenView("UserDeckSimulator", "UserDeckSimulatorActivity")
    }

    private fun setupRecyclers() {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val density = resources.displayMetrics.density
        // Width in dp. For example, 1080 px at density 3 gives 360.
        val screenWidth = outMetrics.widthPixels / density
        // Number of 78dp-wide columns that fit the screen width
        var itemPerRow = (screenWidth / 78).roundToInt()
        // roundToInt can round up. For example, 360 / 78 = 4.6 rounds to 5, but 5 × 78 = 390 is
        // wider than 360, so this drops it to 4 columns.
        if (itemPerRow * 78 > screenWidth) {
            itemPerRow--
        }
        // Each column is counted here as 79 wide. For example, 360 − 316 = 44 left over, and half
        // of that, 22, becomes the left padding of both grids.
        val leftover = screenWidth - 79 * itemPerRow
        val padding = (leftover / 2).toInt() // Margin-Left

        val layoutManagerInitialHand = GridLayoutManager(this@UserDeckSimulatorActivity, itemPerRow)
        findViewById<RecyclerView>(R.id.initial_hand_recycler_view).layoutManager = layoutManagerInitialHand
        findViewById<RecyclerView>(R.id.initial_hand_recycler_view).addItemDecoration(
            InsetItemDecoration(
                layoutManagerInitialHand,
                outMetrics.widthPixels
            )
        )
        findViewById<RecyclerView>(R.id.initial_hand_recycler_view).setPadding(padding, 16, 0, 0)

        val layoutManagerDraws = GridLayoutManager(this@UserDeckSimulatorActivity, itemPerRow)
        findViewById<RecyclerView>(R.id.draws_recycler_view).layoutManager = layoutManagerDraws
        findViewById<RecyclerView>(R.id.draws_recycler_view).addItemDecoration(
            InsetItemDecoration(
                layoutManagerDraws,
                outMetrics.widthPixels
            )
        )
        findViewById<RecyclerView>(R.id.draws_recycler_view).setPadding(padding, 16, 0, 0)
    }

    private fun loadInitialHand() {
        userDeck?.mainDeck?.let { mainDeck ->
            if ((userDeck?.mainDeck?.size ?: 0) > 0) {
                maindeck.addAll(getMaindeckCards())
                repeat(10) {
                    maindeck.shuffle()
                }
                // minOf stops decks with fewer than seven copies from indexing past the end. For
                // example, a 5-copy deck deals all five and leaves maindeck empty.
                repeat(minOf(7, maindeck.size)) {
                    initialHand.add(maindeck[0])
                    maindeck.removeAt(0)
                }
                adapterInitialHand = DeckSimulatorAdapter(this, initialHand)
                findViewById<RecyclerView>(R.id.initial_hand_recycler_view).adapter = adapterInitialHand
                adapterInitialHand?.notifyDataSetChanged()

                // The draws grid starts empty and fills only through the draw button.
                adapterDraws = DeckSimulatorAdapter(this, draws)
                findViewById<RecyclerView>(R.id.draws_recycler_view).adapter = adapterDraws
                adapterDraws?.notifyDataSetChanged()
            }
        }
    }

    private fun configureListeners() {
        // The buttons are wired only when at least seven cards remain after the deal, which means
        // 14 or more copies in total. For example, a 60-card deck leaves 53. With fewer cards,
        // restart, scry and draw do nothing.
        if (maindeck.size >= 7) {
            findViewById<TextView>(R.id.restartTextView).setOnClickListener {
                logCustomEvent("restart_simulator")
                maindeck.clear()
                initialHand.clear()
                draws.clear()
                // The library is rebuilt from userDeck, so earlier draws and any cards sent to the
                // bottom are thrown away before the new deal.
                maindeck.addAll(getMaindeckCards())
                repeat(10) {
                    maindeck.shuffle()
                }
                repeat(7) {
                    initialHand.add(maindeck[0])
                    maindeck.removeAt(0)
                }
                adapterInitialHand = null
                adapterInitialHand = DeckSimulatorAdapter(this, initialHand)
                findViewById<RecyclerView>(R.id.initial_hand_recycler_view).adapter = adapterInitialHand
                adapterInitialHand?.notifyDataSetChanged()

                adapterDraws = null
                adapterDraws = DeckSimulatorAdapter(this, draws)
                findViewById<RecyclerView>(R.id.draws_recycler_view).adapter = adapterDraws
                adapterDraws?.notifyDataSetChanged()
            }

            findViewById<TextView>(R.id.scryTextView).setOnClickListener {
                if (maindeck.size > 0) {
                    logCustomEvent("scry")
                    SimulatorScryFragment().show(supportFragmentManager, "scry")
                }
            }

            findViewById<TextView>(R.id.drawTextView).setOnClickListener {
                if (maindeck.size > 0) {
                    logCustomEvent("draw_card")
                    // The top card moves to the end of draws. Scrolling to the last position keeps
                    // the newest draw in view.
                    draws.add(maindeck.first())
                    maindeck.removeAt(0)
                    adapterDraws = null
                    adapterDraws = DeckSimulatorAdapter(this, draws)
                    findViewById<RecyclerView>(R.id.draws_recycler_view).adapter = adapterDraws
                    adapterDraws?.notifyDataSetChanged()
                    findViewById<RecyclerView>(R.id.draws_recycler_view).scrollToPosition(draws.size - 1)
                }
            }
        }
    }

    /**
     * Each entry is added as many times as its quantity says, as references to the same object.
     * For example, quantity "3" adds the card three times. parseInt throws NumberFormatException
     * when quantity is not a whole number.
     */
    private fun getMaindeckCards(): List<UserDeckCard> {
        val cards = mutableListOf<UserDeckCard>()
        userDeck?.mainDeck?.forEach { card ->
            repeat(Integer.parseInt(card.quantity)) {
                cards.add(card)
            }
        }
        return cards
    }

    companion object {
        private const val USER_DECK = "userDeck"

        /**
         * Packs the deck under the same key that onCreate reads it back from.
         */
        fun newIntent(context: Context, userDeck: UserDeck): Intent {
            return Intent(context, UserDeckSimulatorActivity::class.java).apply {
                putExtra(USER_DECK, userDeck)
            }
        }
    }

    override fun onDialogTopClick() {
        logCustomEvent("keep_top")
    }

    /**
     * Moves the top card to the end of the library, so the next draw gets the card that was
     * second.
     */
    override fun onDialogBottomClick() {
        logCustomEvent("put_bottom")
        if (maindeck.size > 0) {
            val card = maindeck.first()
            maindeck.removeAt(0)
            maindeck.add(card)
        }
    }

    override fun onDialogCancelClick() {
        logCustomEvent("cancel")
    }

    /**
     * first() throws NoSuchElementException on an empty maindeck. The scry button opens the dialog
     * only when maindeck is not empty.
     */
    override val topCard: UserDeckCard get() = maindeck.first()
}
