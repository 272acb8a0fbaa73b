/*
 * Shows a deck's cards in a RecyclerView, one list_item_top8deckcard row each with the card image,
 * name, formatted mana cost, rarity, quantity and a companion marker. onCreateViewHolder builds a
 * holder that keeps the adapter's context, and onBindViewHolder passes the card at the position to
 * bind. A row click does not go through the listener; bind's handler uses that context to start
 * CardDetailActivity for the card's name. The list is read as given, with no method to replace it.
 */
package br.com.pelrivo.view.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.pelrivo.R
import br.com.pelrivo.model.firebase.Top8DeckCard
import br.com.pelrivo.view.activities.CardDetailActivity

import com.squareup.picasso.Picasso

class Top8DeckCardAdapter (private val context: Context, private val dataSource: List<Top8DeckCard>, private val listener: OnItemClickListener) : RecyclerView.Adapter<Top8DeckCardAdapter.Top8DeckCardViewHolder>() {

    private val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Top8DeckCardViewHolder {
        val view = inflater.inflate(R.layout.list_item_top8deckcard, parent, false)
        // Placeholder handler; bind sets the real one.
        view.setOnClickListener {}
        return Top8DeckCardViewHolder(context, view)
    }

    override fun onBindViewHolder(holder: Top8DeckCardViewHolder, position: Int) {
        val deckCard = this.dataSource[position]
        // Only the card goes to bind; the position is not needed, because the click opens the
        // detail screen by card name.
        holder.bind(deckCard, listener)
    }

    override fun getItemCount() = dataSource.size

    class Top8DeckCardViewHolder (val context: Context, itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var cardImageView: ImageView = itemView.findViewById(R.id.cardImageView)
        private var companionImageView: ImageView = itemView.findViewById(R.id.companionImageView)
        private var cardNameTextView: TextView = itemView.findViewById(R.id.cardNameTextView)
        private var cardCostTextView: TextView = itemView.findViewById(R.id.cardCostTextView)
        private var cardRarityTextView: TextView = itemView.findViewById(R.id.cardRarityTextView)
        private var quantityTextView: TextView = itemView.findViewById(R.id.quantityTextView)

        fun bind(card: Top8DeckCard, listener: OnItemClickListener) {
            cardNameTextView.text = card.name
            cardCostTextView.text = card.getManaCostFormatted()
            cardRarityTextView.text = card.rarity
            // Quantity is shown with an x suffix, so a quantity of 4 reads as 4x.
            quantityTextView.text = card.quantity.toString() + "x"

            // Both branches are needed because rows are recycled: without the GONE branch, a
            // marker set for a companion card would stay on a reused row. GONE also frees the
            // marker's space in the layout.
            if (card.isCompanion) {
                companionImageView.visibility = View.VISIBLE
            } else {
                companionImageView.visibility = View.GONE
            }

            // The image address is built from the card's multiverseID, while stableKey gives
            // Picasso a separate cache key from the card. The card-back drawable shows until the
            // image arrives.
            Picasso.get()
                    .load("https://gatherer.wizards.com/Handlers/Image.ashx?multiverseid=" + card.multiverseID + "&type=card")
                    .stableKey(card.getStableKey())
                    .placeholder(R.drawable.ic_cardback)
                    .into(cardImageView)
            cardImageView.invalidate()

            // Opens the detail screen by card name through the holder's context, bypassing the
            // listener.
            itemView.setOnClickListener {
                val intent = CardDetailActivity.newIntent(context, card.name)
                context.startActivity(intent)
            }
        }
    }

    interface OnItemClickListener {
        fun onItemClick(item: Top8DeckCard)
    }
}
