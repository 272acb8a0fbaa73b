/*
 * Shows card search results as rows that can be added to a user deck. updateList turns REST Card
 * results into UserDeckCard rows and marks each one with its legality in the adapter's format. The
 * holder then binds each row's name, set, quantity, foil flag and legality badge. The plus and
 * minus icons and the foil switch only change the row's views. The add button copies those values
 * into the row's UserDeckCard, hands it to the listener, and resets the row to quantity 1 and not
 * foil.
 */
package br.com.pelrivo.view.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.Button
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.pelrivo.R
import br.com.pelrivo.model.firebase.UserDeckCard
import br.com.pelrivo.model.rest.Card
import br.com.pelrivo.view.activities.CardDetailActivity

import com.squareup.picasso.Picasso

/**
 * dataSource is changed in place by updateList, so the list passed in here is cleared and
 * refilled. deckFormat is matched against the format names without regard to case, but the badge
 * shows it exactly as given.
 */
class UserDeckCardAdapter(private val context: Context, private val dataSource: MutableList<UserDeckCard>, private val deckFormat: String, private val listener: UserDeckCardAdapterListener) : RecyclerView.Adapter<UserDeckCardAdapter.UserDeckCardViewHolder>() {

    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Called when the add button is pressed, with the card's quantity and isFoil already read from
     * the row's views.
     */
    interface UserDeckCardAdapterListener {
        fun insertCard(card: UserDeckCard)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserDeckCardAdapter.UserDeckCardViewHolder {
        val view = inflater.inflate(R.layout.list_item_userdeckcard, parent, false)
        view.setOnClickListener { }
        return UserDeckCardViewHolder(context, listener, deckFormat, view)
    }

    override fun onBindViewHolder(holder: UserDeckCardAdapter.UserDeckCardViewHolder, position: Int) {
        val deckCard = dataSource[position]
        holder.bind(deckCard)
    }

    /**
     * Replaces the whole list rather than merging into it, and notifyDataSetChanged makes every
     * visible row bind again.
     */
    fun updateList(cards: List<Card>) {
        dataSource.clear()
        dataSource.addAll(convertCardList(cards))
        notifyDataSetChanged()
    }

    /**
     * Builds a new UserDeckCard for each Card, in the same order. Missing text fields become empty
     * strings, and each row starts at quantity "1", not a companion, with no card faces.
     */
    private fun convertCardList(cards: List<Card>): List<UserDeckCard> {
        val deckCards = ArrayList<UserDeckCard>()
        for (card in cards) {
            val deckCard = UserDeckCard()
            deckCard.cmc = card.cmc.toInt()
            deckCard.manaCost = card.manaCost ?: ""
            deckCard.cardType = card.type ?: ""
            deckCard.set = card.set ?: ""
            deckCard.setName = card.setName ?: ""
            deckCard.imageURL = card.getImageUrl()
            deckCard.name = card.name
            deckCard.number = card.number ?: ""
            deckCard.quantity = "1"
            deckCard.isCompanion = false
            deckCard.cardFaces = ArrayList()
            deckCard.text = card.text ?: ""

            // Only the branch whose name equals the upper-cased deckFormat sets isLegal. A status
            // of "legal" or "restricted" counts as legal; any other status, or null legalities,
            // counts as not legal. For example, "Duel Commander" becomes "DUEL COMMANDER" and
            // reads legalities.duel. A format that matches none of these names leaves isLegal as
            // UserDeckCard sets it.
            if (deckFormat.toUpperCase() == "STANDARD") deckCard.isLegal = arrayOf("legal", "restricted").contains(card.legalities?.standard)
            if (deckFormat.toUpperCase() == "MODERN") deckCard.isLegal = arrayOf("legal", "restricted").contains(card.legalities?.modern)
            if (deckFormat.toUpperCase() == "PIONEER") deckCard.isLegal = arrayOf("legal", "restricted").contains(card.legalities?.pioneer)
            if (deckFormat.toUpperCase() == "LEGACY") deckCard.isLegal = arrayOf("legal", "restricted").contains(card.legalities?.legacy)
            if (deckFormat.toUpperCase() == "VINTAGE") deckCard.isLegal = arrayOf("legal", "restricted").contains(card.legalities?.vintage)
            if (deckFormat.toUpperCase() == "COMMANDER") deckCard.isLegal = arrayOf("legal", "restricted").contains(card.legalities?.commander)
            if (deckFormat.toUpperCase() == "DUEL COMMANDER") deckCard.isLegal = arrayOf("legal", "restricted").contains(card.legalities?.duel)
            if (deckFormat.toUpperCase() == "PAUPER") deckCard.isLegal = arrayOf("legal", "restricted").contains(card.legalities?.pauper)
            if (deckFormat.toUpperCase() == "HISTORIC") deckCard.isLegal = arrayOf("legal", "restricted").contains(card.legalities?.historic)
            deckCards.add(deckCard)
        }
        return deckCards
    }

    override fun getItemCount(): Int {
        return dataSource.size
    }

    class UserDeckCardViewHolder(val context: Context, val listener: UserDeckCardAdapterListener, private val deckFormat: String, itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val cardImageView: ImageView = itemView.findViewById(R.id.cardImageView)
        private val companionImageView: ImageView = itemView.findViewById(R.id.companionImageView)
        private val cardNameTextView: TextView = itemView.findViewById(R.id.cardNameTextView)
        private val editionTextView: TextView = itemView.findViewById(R.id.editionTextView)
        private val legalityTextView: TextView = itemView.findViewById(R.id.legalityTextView)
        private val quantityTextView: TextView = itemView.findViewById(R.id.quantityTextView)
        private val actionButton: Button = itemView.findViewById(R.id.addButton)
        private val plusImageView: ImageView = itemView.findViewById(R.id.plusImageView)
        private val minusImageView: ImageView = itemView.findViewById(R.id.minusImageView)
        private val foilSwitch: Switch = itemView.findViewById(R.id.foilSwitch)

        /**
         * Text, visibility and click listeners are all set again on each bind, so a recycled
         * holder shows this card's values and its listeners act on this deckCard.
         */
        fun bind(deckCard: UserDeckCard) {
            cardNameTextView.text = deckCard.name
            editionTextView.text = deckCard.setName
            quantityTextView.text = deckCard.quantity
            foilSwitch.isChecked = deckCard.isFoil
            actionButton.text = context.getString(R.string.action_add)

            if (deckCard.isCompanion) {
                companionImageView.visibility = View.VISIBLE
            } else {
                companionImageView.visibility = View.GONE
            }

            // An empty format hides the badge. Otherwise the badge shows the format as given, for
            // example "Modern Legal" with the legal border, or the not-legal text with its own
            // border.
            if (deckFormat == "") {
                legalityTextView.visibility = View.GONE
            } else {
                legalityTextView.visibility = View.VISIBLE
                if (deckCard.isLegal) {
                    legalityTextView.text = "$deckFormat Legal"
                    legalityTextView.setBackgroundResource(R.drawable.border_legal_card)
                } else {
                    legalityTextView.text = "$deckFormat Ilegal"
                    legalityTextView.setBackgroundResource(R.drawable.border_ilegal_card)
                }
            }

            // A load starts only for a non-null, valid URL, and Picasso shows the card-back
            // placeholder until the image arrives. Without a valid URL no load is started and the
            // image view is left as it is.
            if (deckCard.imageURL != null && URLUtil.isValidUrl(deckCard.imageURL)) {
                Picasso.get()
                        .load(deckCard.imageURL)
                        .stableKey(deckCard.getStableKey())
                        .placeholder(R.drawable.ic_cardback)
                        .into(cardImageView)
            }
            cardImageView.invalidate()

            cardImageView.setOnClickListener {
                val intent = CardDetailActivity.newIntent(context, deckCard.name)
                context.startActivity(intent)
            }

            // Counts only in the text view; the value reaches deckCard when the add button is
            // pressed.
            plusImageView.setOnClickListener {
                quantityTextView.text = (quantityTextView.text.toString().toInt() + 1).toString()
            }

            // Stops at 1, because the decrement runs only while the text is not "1". For example,
            // 3 goes to 2, then 1, and then stays at 1.
            minusImageView.setOnClickListener {
                if (quantityTextView.text.toString() != "1") quantityTextView.text = (quantityTextView.text.toString().toInt() - 1).toString()
            }

            // Order matters: insertCard reads the quantity and foil views before resetValues sets
            // them back to "1" and unchecked.
            actionButton.setOnClickListener {
                insertCard(deckCard)
                resetValues()
            }

        }

        private fun resetValues() {
            quantityTextView.text = "1"
            foilSwitch.isChecked = false
        }

        /**
         * Writes into the UserDeckCard bound to this row, which is the same object held in
         * dataSource, before passing it to the listener.
         */
        private fun insertCard(deckCard: UserDeckCard) {
            deckCard.quantity = quantityTextView.text.toString()
            deckCard.isFoil = foilSwitch.isChecked
            listener.insertCard(deckCard)
        }

    }
}
