/*
 * Shows a deck passed in the intent as card images placed by hand inside a ConstraintLayout, and
 * can export that view as a JPEG. renderCards expands card quantities, then places main-deck
 * images and then sideboard images at computed x/y offsets. The offsets come from three counters
 * (stack slot, column, line) and lastY, all stored as fields. The sideboard reads whatever counter
 * values and lastY the main deck left behind, so the main deck must be rendered first.
 * configureContainerHeight must run after rendering because it sizes the container from lastY.
 */
package br.com.pelrivo.view.activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Display
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import br.com.pelrivo.R
import br.com.pelrivo.model.firebase.UserDeck
import br.com.pelrivo.model.firebase.UserDeckCard
import br.com.pelrivo.model.general.CompanionCard
import br.com.pelrivo.utils.DialogUtils
import br.com.pelrivo.view.activities.base.BaseActivity
import com.squareup.picasso.Picasso
import java.io.FileOutputStream
import kotlin.math.roundToInt

class UserDeckVisualizerActivity : BaseActivity() {

    private var userDeck: UserDeck? = null
    /**
     * Position of the next main-deck card: groupCounter is its slot in a stack of overlapping
     * cards, columnCounter is the stack's column (1–4) and lineCounter is the row of stacks. All
     * three start at 1 and are never reset.
     */
    private var groupCounter = 1
    private var columnCounter = 1
    private var lineCounter = 1
    /**
     * Pixel offset between cards in one stack, also used as padding between blocks.
     */
    private val cardVerticalSpacer = 40
    /**
     * Y of the last main-deck image placed, later grown by padding and read by
     * configureContainerHeight.
     */
    private var lastY: Float = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupCloseButton()
        title = getString(R.string.deck_visualizer)

        val bundle = intent.extras
        // The key matches USER_DECK, which newIntent uses to store the deck.
        userDeck = bundle?.getParcelable("userDeck")

        verifyInternetAndLoadView {
            // The content view must be set before the findViewById calls, and rendering must
            // finish before the container height is computed from lastY.
            setContentView(R.layout.activity_user_deck_visualizer)
            findViewById<TextView>(R.id.deckNameTextView).text = userDeck?.name
            renderCards()
            configureContainerHeight()
        }
    }

    override fun onResume() {
        super.onResume()
        logScreenView("UserDeckVisualizer", "UserDeckVisualizerActivity")
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        verifyMaintenanceAndLoadMenu {
            menuInflater.inflate(R.menu.deck_visualizer_menu, menu)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem) =
        when (item.itemId) {
            R.id.item_export -> {
                logCustomEvent("export")
                generateJPG()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    private fun generateJPG() {
        // From Android 13 the legacy write permission is never granted; the app's own folder
        // needs none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)  {
            val scrollView: ScrollView = findViewById(R.id.scrollview)
            val bm: Bitmap? = getBitmapFromView(scrollView)
            if (bm != null) {
                // Saves a JPEG at quality 95 into the app-specific external folder, overwriting
                // the same file name on each export.
                FileOutputStream("${getExternalFilesDir(null)?.absolutePath}/pelrivo_deckvisualizer.jpg").use { bm.compress(Bitmap.CompressFormat.JPEG, 95, it) }
                val message = getString(R.string.deck_visualizer_export_success)
                DialogUtils.showSuccessDialog(this, message)
            }
        } else {
            // Request code 1000 is matched in onRequestPermissionsResult to retry the export once
            // the user grants access.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1000)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            when (requestCode) {
                1000 -> generateJPG()
            }
        }
    }

    private fun getItemHeight(): Float {
        val display: Display = windowManager.defaultDisplay
        val size = DisplayMetrics()
        display.getMetrics(size)
        // Four columns across the screen minus 40 px, using integer division. For example, a 1080
        // px width gives 260 and a height of about 363.0.
        val width = (size.widthPixels - 40) / 4
        return width * 1.3962264f
    }

    private fun renderCards() {

        userDeck?.let { deck ->

            val display = windowManager.defaultDisplay
            val size = DisplayMetrics()
            display.getMetrics(size)
            val screenWidth = size.widthPixels
            val itemWidth = (screenWidth - 40) / 4
            val itemHeight = itemWidth * 1.3962264f

            // Commander lists only get the main-deck block plus one spacer of bottom padding;
            // every other format also gets a sideboard block below it.
            if (deck.format.lowercase().contains("commander")) {

                renderMaindeck(itemWidth, itemHeight)
                lastY += cardVerticalSpacer

            } else {

                // mainDeck
                renderMaindeck(itemWidth, itemHeight)

                // sideboard
                renderSideboard(itemWidth, itemHeight, screenWidth)

                // Covers the sideboard's second row, which sits itemHeight + 160 below lastY;
                // configureContainerHeight then adds one more itemHeight.
                lastY += itemHeight + cardVerticalSpacer + 120 + cardVerticalSpacer
            }
            findViewById<ScrollView>(R.id.scrollview).invalidate()
            findViewById<ConstraintLayout>(R.id.cardsContainerConstraintLayout).invalidate()
        }
    }

    private fun renderMaindeck(itemWidth: Int, itemHeight: Float) {
        getMaindeckCards().forEach { card ->
            if (URLUtil.isValidUrl(card.imageURL)) {

                val x = (columnCounter - 1) * (itemWidth + 3f)
                val y = ((lineCounter-1) * (cardVerticalSpacer * 3 + 8 + itemHeight)) + ((groupCounter-1) * cardVerticalSpacer)

                val cardImage = ImageView(this)
                findViewById<ConstraintLayout>(R.id.cardsContainerConstraintLayout).addView(
                    cardImage
                )

                cardImage.layoutParams.height = itemHeight.toInt()
                cardImage.layoutParams.width = itemWidth
                cardImage.x = x
                cardImage.y = y

                card.imageURL?.let {
                    if (URLUtil.isValidUrl(it)) {
                        Picasso.get().load(it)
                            .placeholder(R.drawable.ic_cardback)
                            .into(cardImage)
                    }
                }

                // Counters advance only for cards with a valid URL, so skipped cards leave no gap.
                configureMainDeckCounters()
                lastY = y
            }
        }
    }

    private fun renderSideboard(itemWidth: Int, itemHeight: Float, screenWidth: Int) {
        getSideboardCards().forEach { card ->
            if (URLUtil.isValidUrl(card.imageURL)) {

                // Sideboard cards overlap by a third of a card width and are centred. On the
                // matching line the row is one card plus seven thirds wide, which fits eight
                // cards. For example, width 260 gives 866 px, so the first x is 107. Otherwise the
                // row is sized for seven cards: 780 px, first x 150.
                val x = ((screenWidth - (itemWidth + (if (lineCounter == if (isYorionDeck()) 6 else 5) itemWidth * 7 / 3 else itemWidth * 6 / 3))) / 2f) + ((columnCounter - 1) * (itemWidth / 3))
                // On the line where the main deck stopped, cards sit one spacer below the last
                // main card. After the sideboard counters move to the next line, cards drop a
                // further 120 px.
                val y = if (lineCounter == if (isYorionDeck()) 6 else 5) lastY + itemHeight + cardVerticalSpacer else lastY + itemHeight + cardVerticalSpacer + 120

                val cardImage = ImageView(this)
                findViewById<ConstraintLayout>(R.id.cardsContainerConstraintLayout).addView(cardImage)

                cardImage.layoutParams.height = itemHeight.toInt()
                cardImage.layoutParams.width = itemWidth
                cardImage.x = x
                cardImage.y = y

                Picasso.get()
                    .load(card.imageURL)
                    .placeholder(R.drawable.ic_cardback)
                    .into(cardImage)

                configureSideboardCounters()
            }
        }
    }

    private fun configureMainDeckCounters() {
        userDeck?.let { deck ->
            if (deck.format.lowercase().contains("commander")) {
                configureMainDeckCountersForCommander()
            } else if (CompanionCard.from(deck.companion) == CompanionCard.YORION) {
                configureMainDeckCountersForNonConventionalFormats()
            } else {
                configureMainDeckCountersForConventionalFormats()
            }
        }
    }

    private fun configureContainerHeight() {
        findViewById<ConstraintLayout>(R.id.cardsContainerConstraintLayout).layoutParams.height = (lastY + getItemHeight()).roundToInt()
    }

    private fun configureMainDeckCountersForConventionalFormats() {
        when {
            lineCounter == 4 -> {
                configureLastLineMainDeck(3)
            }
            groupCounter == 4 && columnCounter == 4 -> {
                groupCounter = 1
                columnCounter = 1
                lineCounter++
            }
            groupCounter == 4 -> {
                groupCounter = 1
                columnCounter++
            }
            else -> {
                groupCounter++
            }
        }
    }

    private fun configureMainDeckCountersForCommander() {
        when {
            lineCounter == 7 -> {
                configureLastLineMainDeck(1)
            }
            groupCounter == 4 && columnCounter == 4 -> {
                groupCounter = 1
                columnCounter = 1
                lineCounter++
            }
            groupCounter == 4 -> {
                groupCounter = 1
                columnCounter++
            }
            else -> {
                groupCounter++
            }
        }
    }

    /**
     * There is no short last line: 80 cards fill five full lines and leave lineCounter at 6, which
     * is the line isYorionDeck selects in renderSideboard.
     */
    private fun configureMainDeckCountersForNonConventionalFormats() {
        when {
            groupCounter == 4 && columnCounter == 4 -> {
                groupCounter = 1
                columnCounter = 1
                lineCounter++
            }
            groupCounter == 4 -> {
                groupCounter = 1
                columnCounter++
            }
            else -> {
                groupCounter++
            }
        }
    }

    /**
     * Moves across up to eight overlapping positions, then starts the next line. For example,
     * cards 1–8 use columns 1–8 and card 9 starts a new line at column 1.
     */
    private fun configureSideboardCounters() {
        when  {
            columnCounter == 8 -> {
                columnCounter = 1
                lineCounter++
            }
            else -> {
                columnCounter++
            }
        }
    }

    /**
     * Same stepping as the full lines, but each stack holds only maxGroupCounter cards before
     * moving on.
     */
    private fun configureLastLineMainDeck(maxGroupCounter: Int) {
        when {
            groupCounter == maxGroupCounter && columnCounter == 4 -> {
                groupCounter = 1
                columnCounter = 1
                lineCounter++
            }
            groupCounter == maxGroupCounter -> {
                groupCounter = 1
                columnCounter++
            }
            else -> {
                groupCounter++
            }
        }
    }

    /**
     * A card with quantity 4 appears four times, as the same object. A quantity of zero or less
     * adds nothing.
     */
    private fun getMaindeckCards() : List<UserDeckCard> {
        val cards = mutableListOf<UserDeckCard>()

        userDeck?.mainDeck?.forEach { card ->
            repeat(card.quantity.toInt()) {
                cards.add(card)
            }
        }
        return cards
    }

    private fun getSideboardCards() : List<UserDeckCard> {
        val cards = mutableListOf<UserDeckCard>()

        userDeck?.sideboard?.forEach { card ->
            repeat(card.quantity.toInt()) {
                cards.add(card)
            }
        }
        return cards
    }

    private fun getBitmapFromView(view: View): Bitmap? {
        // Throws ClassCastException if anything other than a ScrollView is passed.
        view as ScrollView
        // Sizes the bitmap to the scroll view's content child rather than the visible area, so the
        // whole deck is captured.
        val height = view.getChildAt(0).height
        val bitmap: Bitmap?
        bitmap = Bitmap.createBitmap(view.getChildAt(0).width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val bgDrawable = view.background
        // Without a background the canvas is filled white, so the JPEG has no transparent areas.
        if (bgDrawable != null) bgDrawable.draw(canvas) else canvas.drawColor(Color.WHITE)
        view.draw(canvas)
        return bitmap
    }

    private fun isYorionDeck(): Boolean {
        val deck = userDeck ?: return false
        val companion = CompanionCard.from(deck.companion)
        return companion == CompanionCard.YORION
    }


    companion object {

        private const val USER_DECK = "userDeck"

        /**
         * Callers should start this screen through this method so the deck is stored under the
         * same key onCreate reads.
         */
        fun newIntent(context: Context, userDeck: UserDeck): Intent {
            val intent = Intent(context, UserDeckVisualizerActivity::class.java)
            intent.putExtra(USER_DECK, userDeck)
            return intent
        }
    }
}
