/*
 * Shows one card in detail: the intent extras name the card, CardsViewModel loads it, and its
 * selectedCard LiveData drives the flip label, the price text, the image and the title, and closes
 * the progress dialog. Swipes and the arrow buttons ask the same view model for the next or
 * previous card, using set navigation when a non-blank set name extra is present and spoiler
 * navigation otherwise. Toolbox buttons open external pages built from viewModel.currentCard, and
 * they share lastClickTime with the arrows to drop taps that come within one second. In onCreate
 * the layout and both view models must exist before showCard and configureObservables run, because
 * every later handler reads them.
 */
package br.com.pelrivo.view.activities

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.SystemClock
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.core.text.HtmlCompat
import androidx.lifecycle.Observer

import br.com.pelrivo.R
import br.com.pelrivo.model.general.configurations.FeatureConfiguration
import br.com.pelrivo.model.general.configurations.ToolboxConfiguration
import br.com.pelrivo.model.rest.Card
import br.com.pelrivo.utils.DialogUtils
import br.com.pelrivo.utils.UserPreferencesUtils
import br.com.pelrivo.view.activities.base.BaseActivity
import br.com.pelrivo.extensions.view.OnSwipeTouchListener
import br.com.pelrivo.viewModel.CardsViewModel
import br.com.pelrivo.viewModel.TradeBindersViewModel

import com.squareup.picasso.Picasso

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale

/**
 * The screen state lives in lastClickTime, currentCard and cardImageState; the card itself is
 * owned by CardsViewModel, and the have and want lists are reached through TradeBindersViewModel.
 */
class CardDetailActivity : BaseActivity() {

    /**
     * Holds SystemClock.elapsedRealtime of the last arrow or toolbox tap. Toolbox handlers act
     * only when more than 1000 ms have passed since then, so a toolbox tap within a second of an
     * arrow tap is ignored.
     */
    private var lastClickTime: Long = 0
    /**
     * Holds the last value the selectedCard observer delivered. Only the options menu reads it;
     * every other handler reads viewModel.currentCard instead.
     */
    private var currentCard: Card? = null
    /**
     * Assigned only inside the block that onCreate passes to verifyInternetAndLoadView. Reading it
     * before that assignment throws UninitializedPropertyAccessException.
     */
    lateinit var viewModel: CardsViewModel
    private lateinit var tradeBinderViewModel: TradeBindersViewModel
    /**
     * Says which face flipCard shows and which cropped image openDownloadArt opens. The
     * selectedCard observer resets it to FRONT for every card it delivers.
     */
    private var cardImageState = CardImageState.FRONT

    /**
     * Only two faces exist, so flipCard can toggle between them with an exhaustive when.
     */
    enum class CardImageState{
        FRONT,
        BACK
    }

    companion object {
        /**
         * Carries only the card name, so showCard leaves the navigation arrows hidden.
         */
        fun newIntent(context: Context, cardName: String): Intent {
            return Intent(context, CardDetailActivity::class.java).apply {
                putExtra(CARD_NAME, cardName)
            }
        }

        /**
         * When openedFromSpoiler is true, showCard also loads the spoiler list for this card and
         * shows the arrows.
         */
        fun newIntent(context: Context, cardName: String, openedFromSpoiler: Boolean): Intent {
            return Intent(context, CardDetailActivity::class.java).apply {
                putExtra(CARD_NAME, cardName)
                putExtra(OPENED_FROM_SPOILER, openedFromSpoiler)
            }
        }

        /**
         * A non-blank setName makes showCard load that set and makes isShowingSet return true,
         * which routes swipes and arrows to set navigation.
         */
        fun newIntent(context: Context, cardName: String, setName: String): Intent {
            return Intent(context, CardDetailActivity::class.java).apply {
                putExtra(CARD_NAME, cardName)
                putExtra(SET_NAME, setName)
            }
        }

        /**
         * These keys are shared by the newIntent builders, showCard and isShowingSet, so renaming
         * a key on one side breaks the lookup on the other.
         */
        const val CARD_NAME = "cardName"
        const val OPENED_FROM_SPOILER = "openedFromSpoiler"
        const val SET_NAME = "setName"
    }

    override fun onResume() {
        super.onResume()
        logScreenView("CardDetail", "CardDetailActivity")
    }

    /**
     * Returns true only for a SET_NAME extra that is present and not blank. For example, a missing
     * extra, "" and "  " all give false. Every navigation handler uses this to choose between set
     * and spoiler movement.
     */
    fun isShowingSet(): Boolean {
        val setName = intent.extras?.getString(SET_NAME)

        return setName != null && setName.isNotEmpty() && setName.isNotBlank()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.details_title)
        // The steps in this block run in order. setContentView must come before any findViewById.
        // The view models must exist before showCard and configureObservables. The progress dialog
        // opened here is closed by the selectedCard observer or by showErrorMessage.
        verifyInternetAndLoadView {
            setContentView(R.layout.activity_card_detail)
            viewModel = CardsViewModel(baseContext)
            tradeBinderViewModel = TradeBindersViewModel(baseContext)
            setProgressDialogStatus(true)
            setupCloseButton()
            verifyButtonsVisibility()
            setButtonsFontSize()
            showCard()
            configureObservables()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The menu is inflated only when the block runs. Returning true still asks for the menu to
        // be displayed, even when it is empty.
        verifyMaintenanceAndLoadMenu {
            menuInflater.inflate(R.menu.card_detail_menu, menu)
        }
        return true
    }

    /**
     * Both items report the click as handled even when currentCard is still null, in which case
     * nothing is added and no dialog appears.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.item_add_have -> {
                currentCard?.let { card ->
                    logCustomEvent("card_detail_options", mapOf("selected_item" to "add_have"))
                    // The card is first converted by parseCard. The success dialog follows without
                    // checking any result from addToHave.
                    tradeBinderViewModel.addToHave(tradeBinderViewModel.parseCard(card))
                    DialogUtils.showSuccessDialog(this, getString(R.string.generic_insert_message))
                }
                true
            }
            R.id.item_add_want -> {
                currentCard?.let { card ->
                    logCustomEvent("card_detail_options", mapOf("selected_item" to "add_want"))
                    tradeBinderViewModel.addToWant(tradeBinderViewModel.parseCard(card))
                    DialogUtils.showSuccessDialog(this, getString(R.string.generic_insert_message))
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Writes the displayed bitmap as a PNG to a fixed cache file, replacing the previous share,
     * then sends it through a FileProvider content URI. getUriForFile throws
     * IllegalArgumentException when no provider with the "<package>.provider" authority covers the
     * cache path.
     */
    fun shareCard(view: View){
        val details_img = findViewById<ImageView>(R.id.details_img)
        // Only a BitmapDrawable is shared; with no card image nothing happens.
        val bitmap = (details_img.drawable as? BitmapDrawable)?.bitmap ?: return

        // Shared images all go in one mtg_cards folder. mkdirs returns false without failing when
        // the folder already exists.
        val imagesPath = File(externalCacheDir, "mtg_cards/")
        imagesPath.mkdirs()
        val file = File(imagesPath, "card_face.png")
        // A write failure is printed and nothing is shared.
        try {
            FileOutputStream(file).use { stream ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                stream.flush()
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            return
        } catch (e: IOException) {
            e.printStackTrace()
            return
        }

        // A content URI is used instead of a file path so that the receiving app can read the
        // image through the read grant added below.
        val contentUri = FileProvider.getUriForFile(this, "${applicationContext.packageName}.provider", file)
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            // FLAG_GRANT_READ_URI_PERMISSION gives the chosen app temporary read access to
            // contentUri.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            putExtra(Intent.EXTRA_STREAM, contentUri)
            type = "image/png"
        }

        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_title)))
    }

    /**
     * Hides each toolbox button whose ToolboxConfiguration preference is false. It also tints the
     * buy and MTGTop8 icons with fixed colours.
     */
    private fun verifyButtonsVisibility() {
        val preferences = UserPreferencesUtils(applicationContext)

        findViewById<ImageView>(R.id.iconBuy).setColorFilter(Color.parseColor("#18C811"))
        val buyEnabled = preferences.getBoolean(ToolboxConfiguration.BUY.value)
        if(!buyEnabled)
            findViewById<LinearLayout>(R.id.buyFrameLayout).visibility = View.GONE

        val cubeCobraEnabled = preferences.getBoolean(ToolboxConfiguration.CUBE_COBRA.value)
        if(!cubeCobraEnabled)
            findViewById<LinearLayout>(R.id.cubecobraFrameLayout).visibility = View.GONE

        val deckStatsEnabled = preferences.getBoolean(ToolboxConfiguration.DECK_STATS.value)
        if(!deckStatsEnabled)
            findViewById<LinearLayout>(R.id.deckstatsFrameLayout).visibility = View.GONE

        val downloadEnabled = preferences.getBoolean(ToolboxConfiguration.DOWNLOAD.value)
        if(!downloadEnabled)
            findViewById<LinearLayout>(R.id.downloadFrameLayout).visibility = View.GONE

        val edhRecEnabled = preferences.getBoolean(ToolboxConfiguration.EDH_REC.value)
        if(!edhRecEnabled)
            findViewById<LinearLayout>(R.id.edhrecFrameLayout).visibility = View.GONE

        val gathererEnabled = preferences.getBoolean(ToolboxConfiguration.GATHERER.value)
        if(!gathererEnabled)
            findViewById<LinearLayout>(R.id.gathererFrameLayout).visibility = View.GONE

        findViewById<ImageView>(R.id.iconMTGTop8).setColorFilter(Color.parseColor("#C8930C"))
        val mtgTop8Enabled = preferences.getBoolean(ToolboxConfiguration.MTG_TOP8.value)
        if(!mtgTop8Enabled)
            findViewById<LinearLayout>(R.id.mtgtop8FrameLayout).visibility = View.GONE

        val tcgPlayerEnabled = preferences.getBoolean(ToolboxConfiguration.TCG_PLAYER.value)
        if(!tcgPlayerEnabled)
            findViewById<LinearLayout>(R.id.tcgplayerFrameLayout).visibility = View.GONE

        // The whole header row is hidden only when all eight buttons are off; one enabled button
        // keeps the row visible.
        if(!buyEnabled &&
            !cubeCobraEnabled &&
            !deckStatsEnabled &&
            !downloadEnabled &&
            !edhRecEnabled &&
            !gathererEnabled &&
            !mtgTop8Enabled &&
            !tcgPlayerEnabled)
            findViewById<LinearLayout>(R.id.headerButtonsLinearLayout).visibility = View.GONE
    }

    private fun setButtonsFontSize() {
        //Smaller button font on narrow screens
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        val widthPixels = metrics.widthPixels
        // Compares raw pixels, not dp. For example, a width of 480 px gives 12 sp, and 720 px
        // gives 15 sp. The same size is then applied to all eight button labels.
        var fontSize = if(widthPixels <= 480) 12 else 15

        findViewById<TextView>(R.id.tcgDecksTextView).setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            fontSize.toFloat())
        findViewById<TextView>(R.id.mtgTop8TextView).setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            fontSize.toFloat()
        )
        findViewById<TextView>(R.id.deckStatsTextView).setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            fontSize.toFloat()
        )
        findViewById<TextView>(R.id.gathererTextView).setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            fontSize.toFloat()
        )
        findViewById<TextView>(R.id.edhRecTextView).setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            fontSize.toFloat()
        )
        findViewById<TextView>(R.id.cubeCobraTextView).setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            fontSize.toFloat()
        )
        findViewById<TextView>(R.id.downloadTextView).setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            fontSize.toFloat()
        )
        findViewById<TextView>(R.id.buyTextView).setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            fontSize.toFloat()
        )
    }

    /**
     * Asks the view model for the card named in CARD_NAME, hides the navigation controls, and then
     * shows them again when a spoiler flag or a set name is present. When both are present, both
     * lists load, and isShowingSet makes navigation use the set. Without CARD_NAME, no card is
     * requested.
     */
    private fun showCard() {
        //Get submitted variables
        var extras = intent.extras
        if (extras != null) {
            val cardName = extras.getString(CARD_NAME)
            if (cardName != null) {
                viewModel.getCardByName(cardName)

                //Hide arrows buttons
                findViewById<LinearLayout>(R.id.navigation_linear_layout).visibility = View.GONE
                findViewById<ImageView>(R.id.ic_arrow_back).visibility = View.GONE
                findViewById<ImageView>(R.id.ic_arrow_forward).visibility = View.GONE

                //Verify spoiler card arrows
                var spoilerExtras = intent.extras
                if(spoilerExtras != null) {
                    // Defaults to false when the extra is absent, so the single-card newIntent
                    // never triggers spoiler loading.
                    if (spoilerExtras.getBoolean(OPENED_FROM_SPOILER, false)) {
                        viewModel.loadSpoiler(cardName)
                        findViewById<ImageView>(R.id.ic_arrow_back).visibility =
                            View.VISIBLE
                        findViewById<ImageView>(R.id.ic_arrow_forward).visibility =
                            View.VISIBLE
                        findViewById<LinearLayout>(R.id.navigation_linear_layout).visibility =
                            View.VISIBLE
                    }
                }

                //Verify full set and card arrows as well
                extras = intent.extras
                if(extras != null) {
                    // The "" default turns a missing extra into a blank string, which the check
                    // below rejects.
                    val setName = extras.getString(SET_NAME, "")
                    if (!setName.isNullOrBlank()) {
                        // The current card name is passed along with the set name.
                        viewModel.loadCardsOfSet(setName, cardName)
                        findViewById<ImageView>(R.id.ic_arrow_back).visibility =
                            View.VISIBLE
                        findViewById<ImageView>(R.id.ic_arrow_forward).visibility =
                            View.VISIBLE
                        findViewById<LinearLayout>(R.id.navigation_linear_layout).visibility =
                            View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * Registers the card and error observers, then attaches the same swipe handling to the image
     * and to the layout around it. A left swipe moves to the next card and a right swipe to the
     * previous one. Unlike the arrow buttons, swipes do not update lastClickTime.
     */
    private fun configureObservables() {
        configureSelectedCardObservable()
        configureExceptionsObservable()

        findViewById<ImageView>(R.id.details_img).setOnTouchListener(object : OnSwipeTouchListener(this) {
            override fun onSwipeLeft() {
                logCustomEvent("swipe_next_card")
                if (isShowingSet()) {
                    viewModel.showNextSetCard()
                } else {
                    viewModel.showNextSpoilerCard()
                }
            }

            override fun onSwipeRight() {
                logCustomEvent("swipe_previous_card")
                if (isShowingSet()) {
                    viewModel.showPreviousSetCard()
                } else {
                    viewModel.showPreviousSpoilerCard()
                }
            }
        })

        // The same handler on the surrounding layout lets a swipe outside the image bounds also
        // change cards.
        findViewById<LinearLayout>(R.id.card_linear_layout).setOnTouchListener(object : OnSwipeTouchListener(this) {
            override fun onSwipeLeft() {
                logCustomEvent("swipe_next_card")
                if (isShowingSet()) {
                    viewModel.showNextSetCard()
                } else {
                    viewModel.showNextSpoilerCard()
                }
            }

            override fun onSwipeRight() {
                logCustomEvent("swipe_previous_card")
                if (isShowingSet()) {
                    viewModel.showPreviousSetCard()
                } else {
                    viewModel.showPreviousSpoilerCard()
                }
            }
        })
    }

    /**
     * Each LiveData acts only on true; false and null emissions are ignored.
     */
    private fun configureExceptionsObservable() {
        viewModel.apiError.observe(this, Observer {
            if (it == true) {
                showErrorMessage()
            }
        })

        viewModel.apiEmptyResponse.observe(this, Observer {
            if (it == true) {
                showErrorMessage()
            }
        })
    }

    /**
     * Confirming the dialog finishes the activity. The progress dialog is closed right away rather
     * than when the user confirms.
     */
    private fun showErrorMessage() {
        DialogUtils.showOkDialog(this, getString(R.string.generic_error_message), getString(R.string.title_ops)) {
            finish()
        }
        setProgressDialogStatus(false)
    }

    /**
     * Runs on each selectedCard emission, which also means on every navigation step. It records
     * the card, resets the face to FRONT, updates the flip label, the price and the image, and
     * closes the progress dialog.
     */
    private fun configureSelectedCardObservable() {
        viewModel.selectedCard.observe(this, Observer { card ->

            currentCard = card
            // Each card shown starts on its front face, so the next flip shows its back.
            cardImageState = CardImageState.FRONT

            // Card is double face
            if (card?.isDoubleFace() == true) {
                findViewById<TextView>(R.id.flip_card_textview).visibility = View.VISIBLE
                // Also makes navigation_linear_layout visible, even when showCard hid it for a
                // card opened without spoiler or set extras.
                findViewById<LinearLayout>(R.id.navigation_linear_layout).visibility = View.VISIBLE
            } else {
                // INVISIBLE keeps the label's space in the layout, so the views around it do not
                // shift between single-face and double-face cards.
                findViewById<TextView>(R.id.flip_card_textview).visibility = View.INVISIBLE
            }

            // Show price
            findViewById<TextView>(R.id.mid_card_price).text = ""
            // The price text was cleared just above, so a card with no prices, no usd value or an
            // empty usd value shows nothing instead of the previous card's price.
            card?.prices?.let { price ->
                price.usd?.let { priceUsd ->
                    if (priceUsd != "") {
                        // Portuguese users see the price converted with the stored dollar quotation (3.50 when unset)
                        val languageDisplayed = Locale.getDefault().displayLanguage.toLowerCase()
                        val convertedPrice = if (languageDisplayed != "português") {
                            priceUsd.toDouble()
                        } else {
                            val preferences = UserPreferencesUtils(applicationContext)
                            val dollarQuotation = preferences.getString("dollarQuotation")
                            val quotation = if (dollarQuotation != "") dollarQuotation.replace(",", ".").toDouble() else 3.50
                            quotation * priceUsd.toDouble()
                        }

                        // Uses the currency format of the default locale with its symbol blanked,
                        // so the grouping and decimal separators follow the locale. trim then
                        // removes the spacing left where the symbol was. For example, 10.4 becomes
                        // "10.40" in en_US.
                        val formatter = NumberFormat.getCurrencyInstance() as DecimalFormat
                        val symbols = formatter.decimalFormatSymbols

                        symbols.currencySymbol = ""
                        formatter.decimalFormatSymbols = symbols

                        // The formatted number is inserted into the mid_price string, and the
                        // result is parsed as HTML.
                        findViewById<TextView>(R.id.mid_card_price).text =
                            HtmlCompat.fromHtml(
                                String.format(getString(R.string.mid_price), formatter.format(convertedPrice).trim()),
                                HtmlCompat.FROM_HTML_MODE_LEGACY)
                        // With the tcgPrice flag a tap on the price opens its TCGPlayer page.
                        if (UserPreferencesUtils(applicationContext).getBoolean(FeatureConfiguration.TCG_PRICE.value))
                            // The URL is built when the price is tapped, from
                            // viewModel.currentCard, so it follows whatever card is current at
                            // that moment. Spaces in the name become "+".
                            findViewById<TextView>(R.id.mid_card_price).setOnClickListener { startActivity(CardPriceActivity.newIntent(this,
                                "https://www.tcgplayer.com/search/magic/product?q=${getCardName()?.replace(" ", "+")}", "TCGPlayer")) }
                    }
                }
            }

            // Show card
            if (card != null) {
                // When getImageUrl is not a valid URL, neither the image nor the title is updated,
                // so the previous card's image and title stay on screen.
                if (URLUtil.isValidUrl(card.getImageUrl())) {
                    // stableKey gives Picasso a cache key taken from the card rather than from the
                    // URL. ic_cardback shows until the image arrives, and the result is scaled to
                    // fit the view's current size.
                    Picasso.get().load(card.getImageUrl())
                        .stableKey(card.getStableKey())
                        .placeholder(R.drawable.ic_cardback)
                        .resize(findViewById<ImageView>(R.id.details_img).width, findViewById<ImageView>(R.id.details_img).height)
                        .centerInside()
                        .into(findViewById<ImageView>(R.id.details_img))

                    findViewById<TextView>(R.id.details_title).text = card.nameByLayout()
                    findViewById<ImageView>(R.id.details_img).invalidate()
                }
            }

            // Runs for every emission, including a null card, so the dialog opened in onCreate
            // closes once the first value arrives.
            setProgressDialogStatus(false)
        })
    }

    /**
     * Reads viewModel.currentCard, not the currentCard field, and returns null when there is no
     * card.
     */
    private fun getCardName(): String? {
        return viewModel.currentCard?.nameByLayout()
    }

    /**
     * Stores lastClickTime after moving, which blocks toolbox taps for the next second.
     */
    fun showNextCard(view: View) {
        logCustomEvent("next_card")
        if (isShowingSet()) {
            viewModel.showNextSetCard()
        } else {
            viewModel.showNextSpoilerCard()
        }
        lastClickTime = SystemClock.elapsedRealtime()
    }

    fun showPreviousCard(view: View) {
        logCustomEvent("previous_card")
        if (isShowingSet()) {
            viewModel.showPreviousSetCard()
        } else {
            viewModel.showPreviousSpoilerCard()
        }
        lastClickTime = SystemClock.elapsedRealtime()
    }

    /**
     * cardImageState toggles before the URL check, so the first flip from FRONT requests the back
     * image. The state changes even when the URL is rejected and no new image loads. This load
     * uses no stableKey and no placeholder.
     */
    fun flipCard(view: View) {
        viewModel.currentCard?.let {
            cardImageState =  when(cardImageState) {
                CardImageState.FRONT -> CardImageState.BACK
                CardImageState.BACK -> CardImageState.FRONT
            }

            val imageUrl = when(cardImageState) {
                CardImageState.FRONT -> it.getImageUrlFront()
                CardImageState.BACK -> it.getImageUrlBack()
            }

            if (imageUrl != "" && URLUtil.isValidUrl(imageUrl)) {
                logCustomEvent("flip_card")
                Picasso.get().load(imageUrl)
                    .resize(findViewById<ImageView>(R.id.details_img).width, findViewById<ImageView>(R.id.details_img).height)
                    .centerInside()
                    .into(findViewById<ImageView>(R.id.details_img))

                findViewById<ImageView>(R.id.details_img).invalidate()
            }
        }
    }

    /**
     * The debounce pattern shared by the toolbox handlers: lastClickTime is updated even for an
     * ignored tap. For example, taps at 0, 500 and 1200 ms open the page only once, because the
     * third tap is 700 ms after the second.
     */
    fun openTCGPlayer(view: View) {
        if (SystemClock.elapsedRealtime() - lastClickTime > 1000) {
            val cardName = getCardName()
            cardName?.let {
                logCustomEvent("carddetail_options", mapOf("selected_item" to "tcg"))
                // Only spaces are replaced, with "+"; other characters in the name go into the
                // query unchanged.
                openUrl("https://decks.tcgplayer.com/magic/deck/search?contains=${cardName.replace(" ", "+")}")
            }
        }
        lastClickTime = SystemClock.elapsedRealtime()
    }

    fun openEdhRec(view: View) {
        if (SystemClock.elapsedRealtime() - lastClickTime > 1000) {
            val cardName = getCardName()
            cardName?.let {
                logCustomEvent("carddetail_options", mapOf("selected_item" to "edhrec"))
                openUrl("https://edhrec.com/route/?cc=${cardName.replace(" ", "+")}")
            }
        }
        lastClickTime = SystemClock.elapsedRealtime()
    }

    fun openCubeCobra(view: View) {
        if (SystemClock.elapsedRealtime() - lastClickTime > 1000) {
            // CubeCobra is looked up by the card id, so nothing opens when the id is null.
            viewModel.currentCard?.id?.let {
                logCustomEvent("carddetail_options", mapOf("selected_item" to "cube_cobra"))
                openUrl("https://cubecobra.com/tool/card/$it")
            }
        }
        lastClickTime = SystemClock.elapsedRealtime()
    }

    fun openDeckStats(view: View) {
        if (SystemClock.elapsedRealtime() - lastClickTime > 1000) {
            val cardName = getCardName()
            cardName?.let {
                logCustomEvent("carddetail_options", mapOf("selected_item" to "deckstats"))
                openUrl("https://deckstats.net/decks/search/?_source=scryfall&search_cards%5B%5D=${cardName.replace(" ", "+")}")
            }
        }
        lastClickTime = SystemClock.elapsedRealtime()
    }

    fun openMtgTop8(view: View) {
        if (SystemClock.elapsedRealtime() - lastClickTime > 1000) {
            val cardName = getCardName()
            cardName?.let {
                logCustomEvent("carddetail_options", mapOf("selected_item" to "mtg_top8"))
                openUrl("https://mtgtop8.com/search?MD_check=1&SB_check=1&cards=${cardName.replace(" ", "+")}")
            }
        }
        lastClickTime = SystemClock.elapsedRealtime()
    }

    fun openGatherer(view: View) {
        if (SystemClock.elapsedRealtime() - lastClickTime > 1000) {
            viewModel.currentCard?.let {
                logCustomEvent("carddetail_options", mapOf("selected_item" to "gatherer"))
                // Gatherer is looked up by multiverse id, not by name.
                openUrl("https://gatherer.wizards.com/Pages/Card/Details.aspx?multiverseid=${it.getMultiverseId()}")
            }
        }
        lastClickTime = SystemClock.elapsedRealtime()
    }

    /**
     * For a double-face card, opens the cropped image of the face that flipCard last selected;
     * otherwise opens the single cropped image. An empty URL opens nothing. The image is handed to
     * openUrl and is not downloaded here.
     */
    fun openDownloadArt(view: View) {
        if (SystemClock.elapsedRealtime() - lastClickTime > 1000) {
            viewModel.currentCard?.let { card ->
                val imageUrl = if (card.isDoubleFace()) {
                    when(cardImageState) {
                        CardImageState.FRONT -> card.getImageCroppedUrlFront()
                        CardImageState.BACK -> card.getImageCroppedUrlBack()
                    }
                } else {
                    card.getImageCroppedUrl()
                }
                if (imageUrl != "") {
                    logCustomEvent("carddetail_options", mapOf("selected_item" to "download"))
                    openUrl(imageUrl)
                }
            }
        }
        lastClickTime = SystemClock.elapsedRealtime()
    }

    fun openStoresPurchase(view: View) {
        if (SystemClock.elapsedRealtime() - lastClickTime > 1000) {
            viewModel.currentCard?.let {
                logCustomEvent("carddetail_options", mapOf("selected_item" to "buy"))
                // The whole card object is passed to the stores screen through its newIntent
                // builder.
                startActivity(StoresPurchaseActivity.newIntent(this, it))
            }
        }
        lastClickTime = SystemClock.elapsedRealtime()
    }
}
