/*
 * Shows a card preview loaded by PreviewViewModel in three stages: first a face-down card back
 * with a masked title, then the revealed card with its details, then optional flipping to a second
 * face and a toggle for the info panel. onCreate registers observers before asking the view model
 * to load, and the previewAdded result leads either to the first stage or to an error dialog. Each
 * tap handler moves between stages by switching which buttons are visible. cardImageState and
 * isDoubleFace carry the flip state from one tap to the next. shareCard writes whatever bitmap the
 * card image view holds to the cache and offers it through a share chooser.
 */
package br.com.pelrivo.view.activities

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.lifecycle.Observer

import br.com.pelrivo.R
import br.com.pelrivo.utils.DialogUtils
import br.com.pelrivo.utils.LanguageUtils
import br.com.pelrivo.view.activities.base.BaseActivity
import br.com.pelrivo.viewModel.PreviewViewModel

import com.squareup.picasso.Picasso

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

class PreviewActivity : BaseActivity() {

    /**
     * Selects the face that flipCard shows: FRONT maps to cards[0] and BACK maps to cards[1].
     */
    enum class CardImageState {
        FRONT,
        BACK
    }

    private lateinit var viewModel: PreviewViewModel
    /**
     * Starts at FRONT, so the first flip moves to BACK and shows the second card.
     */
    private var cardImageState: CardImageState = CardImageState.FRONT
    /**
     * Set only in revealCard, and only when exactly two cards exist; it is never cleared and
     * decides whether the flip button appears.
     */
    private var isDoubleFace: Boolean = false

    // Activity Setup Methods
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.title = this.getString(R.string.preview_activity_title)
        this.viewModel = PreviewViewModel(this.baseContext)

        this.setupCloseButton()

        setContentView(R.layout.activity_preview)
        // Observers are registered before load() so that the load result reaches showWildCard or
        // showError.
        this.configureObservables()

        // The progress dialog stays up until an observer reacts. The success path closes it after
        // drawing the card back, and showError closes it on failure.
        this.setProgressDialogStatus(true)
        this.viewModel.load()

        // Every control starts hidden. showWildCard later makes only the reveal button visible,
        // and if the preview has no cards nothing becomes visible.
        this.findViewById<LinearLayout>(R.id.cardInfoLinearLayout).visibility = View.GONE
        this.findViewById<TextView>(R.id.revealCardTextView).visibility = View.GONE
        this.findViewById<TextView>(R.id.flipCardTextView).visibility = View.GONE
        this.findViewById<TextView>(R.id.showInfoTextView).visibility = View.GONE
        this.findViewById<TextView>(R.id.hideInfoTextView).visibility = View.GONE
        this.findViewById<LinearLayout>(R.id.cardNameLineLinearLayout).visibility = View.GONE
    }

    override fun onResume() {
        super.onResume()

        this.logScreenView("Preview", "PreviewActivity")
    }

    // UI Actions
    fun didTapRevealCard(view: View) {
        // The view argument is ignored; each tap handler only forwards to its private method.
        this.revealCard()
    }

    fun didTapFlipCard(view: View) {
        this.flipCard()
    }

    fun didTapShowInfo(view: View) {
        this.showInfo()
    }

    fun didTapHideInfo(view: View) {
        this.hideInfo()
    }

    // Internal methods
    private fun configureObservables() {
        this.viewModel.previewAdded.observe(this, Observer { added ->
            if (added) {
                showWildCard()
                this.setProgressDialogStatus(false)
            } else {
                // A false result is handled exactly like an API error.
                this.showError()
            }
        })

        // Any emitted value counts as a failure; the value itself is never read.
        this.viewModel.previewAPIError.observe(this, Observer {
            this.showError()
        })
    }

    private fun showError() {
        // Closing the progress dialog here covers both failure paths, since neither observer
        // closes it on failure.
        this.setProgressDialogStatus(false)
        val message = this.getString(R.string.generic_error_message)
        val title = this.getString(R.string.title_ops)

        DialogUtils.showOkDialog(this@PreviewActivity, message, title)
    }

    private fun showWildCard() {
        // Without a preview nothing is drawn, and only the screen title from onCreate remains.
        this.viewModel.getPreview()?.let { preview ->
            this.findViewById<TextView>(R.id.titleTextView).text = "????"

            preview.cards?.let { cards ->
                if (cards.size > 0) {
                    val resources = this.resources
                    // getIdentifier returns 0 when no drawable has the cardBack name; that, like
                    // null resources, falls back to the plain card back.
                    val imageResourceId: Int =
                        resources?.getIdentifier(cards[0].getCardBack(), "drawable", packageName)?.takeIf { it != 0 } ?: R.drawable.ic_cardback
                    // The back image always comes from the first card, even for a two-card
                    // preview.
                    Picasso.get().load(imageResourceId).into(findViewById<ImageView>(R.id.cardImageView));

                    this.findViewById<LinearLayout>(R.id.cardInfoLinearLayout).visibility =
                        View.GONE
                    // Reveal is the only action offered while the card is face down.
                    this.findViewById<TextView>(R.id.revealCardTextView).visibility = View.VISIBLE
                    this.findViewById<TextView>(R.id.flipCardTextView).visibility = View.GONE
                    this.findViewById<TextView>(R.id.showInfoTextView).visibility = View.GONE
                    this.findViewById<TextView>(R.id.hideInfoTextView).visibility = View.GONE
                }
            }
        }
    }

    private fun revealCard() {
        this.viewModel.getPreview()?.let { preview ->
            this.findViewById<LinearLayout>(R.id.cardNameLineLinearLayout).visibility = View.VISIBLE
            // The masked title is replaced by the preview title in the device language.
            this.findViewById<TextView>(R.id.titleTextView).text =
                preview.title?.getByLanguage(LanguageUtils.deviceLanguage)

            preview.cards?.let { cards ->
                if (cards.size > 0) {
                    // The front face cards[0] is shown first, which matches the FRONT start value
                    // of cardImageState.
                    var card = cards[0]
                    // Exactly two cards marks a double-faced card; one card or three or more leave
                    // the flip button hidden.
                    if (cards.size == 2) {
                        isDoubleFace = true
                    }

                    this.findViewById<TextView>(R.id.cardNameTextView).text = card.cardName
                    this.findViewById<TextView>(R.id.cardRarityTextView).text = card.cardRarity
                    this.findViewById<TextView>(R.id.cardTypeTextView).text = card.cardType
                    this.findViewById<TextView>(R.id.cardAbilityTextView).text = card.ability
                    this.findViewById<TextView>(R.id.cardStrengthTextView).text = card.cardStrength
                    // The illustrator is shown as a raw value here, while flipCard wraps it in the
                    // preview_illustrated_by format string.
                    this.findViewById<TextView>(R.id.cardIlustratorTextView).text = card.illustrator

                    // The row is cleared first so that showing the card again does not stack a
                    // second set of symbols.
                    this.findViewById<LinearLayout>(R.id.manaCostLinearLayout).removeAllViews()
                    card.getManaCostFormatted().forEach { mana ->
                        val resourceName = mana.toLowerCase().replace("{", "").replace("}", "")
                        // For example "{G}" becomes "g" and is looked up as the drawable
                        // mana_symbol_g. getIdentifier returns 0 when no such drawable exists, and
                        // that symbol is skipped.
                        val resourceId = resources.getIdentifier(
                            "mana_symbol_$resourceName",
                            "drawable",
                            this.packageName
                        )
                        if (resourceId != 0) {
                            val image = ImageView(this)
                            // These sizes are raw pixels, 90 by 90 with a 2 px start margin, and
                            // they are not scaled for screen density.
                            val params = LinearLayout.LayoutParams(90, 90)
                            params.setMarginStart(2)
                            image.layoutParams = params
                            image.setImageResource(resourceId)
                            this.findViewById<LinearLayout>(R.id.manaCostLinearLayout)
                                .addView(image)
                        }
                    }

                    // Without a valid URL, the card back drawn by showWildCard stays in the image
                    // view.
                    if (card.imageURL != null && URLUtil.isValidUrl(card.imageURL)) {
                        Picasso.get().load(card.imageURL).placeholder(R.drawable.ic_cardback)
                            .into(findViewById<ImageView>(R.id.cardImageView));
                    }

                    this.findViewById<LinearLayout>(R.id.cardInfoLinearLayout).visibility =
                        View.GONE
                    this.findViewById<TextView>(R.id.revealCardTextView).visibility = View.GONE
                    // Flip is offered only for a double-faced card, so flipCard can rely on
                    // cards[1] existing.
                    this.findViewById<TextView>(R.id.flipCardTextView).visibility =
                        if (isDoubleFace) View.VISIBLE else View.GONE
                    this.findViewById<TextView>(R.id.showInfoTextView).visibility = View.VISIBLE
                    this.findViewById<TextView>(R.id.hideInfoTextView).visibility = View.GONE
                }
            }
        }
    }

    private fun flipCard() {
        this.viewModel.getPreview()?.let { preview ->
            preview.cards?.let { cards ->

                if (cardImageState == CardImageState.FRONT) {
                    // The state toggles before the size check, so it changes even when the card
                    // list is empty.
                    cardImageState = CardImageState.BACK
                } else {
                    cardImageState = CardImageState.FRONT
                }

                if (cards.size > 0) {
                    // Starting from FRONT, the first tap gives BACK and index 1, the second gives
                    // FRONT and index 0, and so on.
                    val index = if (cardImageState == CardImageState.FRONT) 0 else 1
                    var card = cards[index]
                    this.findViewById<TextView>(R.id.cardNameTextView).text = card.cardName
                    this.findViewById<TextView>(R.id.cardRarityTextView).text = card.cardRarity
                    this.findViewById<TextView>(R.id.cardTypeTextView).text = card.cardType
                    this.findViewById<TextView>(R.id.cardAbilityTextView).text = card.ability
                    this.findViewById<TextView>(R.id.cardStrengthTextView).text = card.cardStrength
                    this.findViewById<TextView>(R.id.cardIlustratorTextView).text =
                        String.format(
                            this.getString(R.string.preview_illustrated_by),
                            card.illustrator
                        )

                    // As in revealCard, the mana row is rebuilt from scratch for the face now
                    // shown.
                    this.findViewById<LinearLayout>(R.id.manaCostLinearLayout).removeAllViews()
                    card.getManaCostFormatted().forEach { mana ->
                        val resourceName = mana.toLowerCase().replace("{", "").replace("}", "")
                        val resourceId = resources.getIdentifier(
                            "mana_symbol_$resourceName",
                            "drawable",
                            this.packageName
                        )
                        if (resourceId != 0) {
                            val image = ImageView(this)
                            val params = LinearLayout.LayoutParams(90, 90)
                            params.setMarginStart(2)
                            image.layoutParams = params
                            image.setImageResource(resourceId)
                            this.findViewById<LinearLayout>(R.id.manaCostLinearLayout)
                                .addView(image)
                        }
                    }

                    // If the face has no valid URL, the previously shown image stays, so the
                    // picture may not match the text.
                    if (card.imageURL != null && URLUtil.isValidUrl(card.imageURL)) {
                        Picasso.get().load(card.imageURL).placeholder(R.drawable.ic_cardback)
                            .into(findViewById<ImageView>(R.id.cardImageView))
                    }
                }
            }
        }
    }

    fun shareCard(view: View) {
        var drawable: Drawable? = this.findViewById<ImageView>(R.id.cardImageView).drawable;
        // Only a BitmapDrawable, as set by Picasso or a bitmap resource, is shared; with no card
        // image yet nothing happens.
        val bitmap = (drawable as? BitmapDrawable)?.bitmap ?: return

        // The same file path is used every time, so each share overwrites the previous
        // card_face.png.
        val path = File(this.externalCacheDir, "mtg_cards/")
        path.mkdirs()
        val file = File(path, "card_face.png")

        try {
            var fOut: FileOutputStream? = null
            fOut = FileOutputStream(file)
            // use closes the stream even if compress throws. The quality value 100 has no effect,
            // because PNG is lossless.
            fOut.use {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut)
                fOut.flush()
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            // If writing fails, the method returns before building the URI, and no chooser opens.
            return
        } catch (e: IOException) {
            e.printStackTrace()
            return
        }

        // The authority must match a FileProvider declared for the app whose paths cover this
        // cache directory; otherwise getUriForFile throws IllegalArgumentException.
        var uri: Uri = FileProvider.getUriForFile(
            this, applicationContext.packageName
                    + ".provider", file
        )

        var intent = Intent(Intent.ACTION_SEND)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // This grants the receiving app read access to the content URI, which it could not open
        // otherwise.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.type = "image/png"
        startActivity(Intent.createChooser(intent, this.getString(R.string.share_title)))
    }

    private fun showInfo() {
        // showInfo and hideInfo mirror each other, so exactly one of the show and hide buttons is
        // visible once the card is revealed.
        this.findViewById<LinearLayout>(R.id.cardInfoLinearLayout).visibility = View.VISIBLE
        this.findViewById<TextView>(R.id.showInfoTextView).visibility = View.GONE
        this.findViewById<TextView>(R.id.hideInfoTextView).visibility = View.VISIBLE
    }

    private fun hideInfo() {
        this.findViewById<LinearLayout>(R.id.cardInfoLinearLayout).visibility = View.GONE
        this.findViewById<TextView>(R.id.showInfoTextView).visibility = View.VISIBLE
        this.findViewById<TextView>(R.id.hideInfoTextView).visibility = View.GONE
    }
}
