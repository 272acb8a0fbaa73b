/*
 * Shows a deck's cards as text rows in a RecyclerView, one list_item_top8deckcard_text row each
 * with the card name, quantity and a companion marker, with no card image. onBindViewHolder passes
 * the card at the position to the holder's bind. A row click starts CardDetailActivity for the
 * card's name using the context the holder keeps from the adapter. The listener is passed to bind
 * but does not receive clicks. The list is read as given, with no method to replace it.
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

class Top8DeckCardTextAdapter (private val context: Context, private val dataSource: List<Top8DeckCard>, private val listener: OnItemClickListener) : RecyclerView.Adapter<Top8DeckCardTextAdapter.Top8DeckCardTextViewHolder>() {

    private val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Top8DeckCardTextViewHolder {
        val view = inflater.inflate(R.layout.list_item_top8deckcard_text, parent, false)
        // Placeholder handler that bind replaces.
        view.setOnClickListener {}
        return Top8DeckCardTextViewHolder(context, view)
    }

    override fun onBindViewHolder(holder: Top8DeckCardTextViewHolder, position: Int) {
        val deckCard = this.dataSource[position]
        holder.bind(deckCard, listener)
    }

    override fun getItemCount() = dataSource.size

    class Top8DeckCardTextViewHolder (val context: Context, itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var companionImageView: ImageView = itemView.findViewById(R.id.companionImageView)
        private var cardNameTextView: TextView = itemView.findViewById(R.id.cardNameTextView)
        private var quantityTextView: TextView = itemView.findViewById(R.id.quantityTextView)

        fun bind(card: Top8DeckCard, listener: OnItemClickListener) {
            cardNameTextView.text = card.name
            // A quantity of 2, for example, is shown as 2x.
            quantityTextView.text = card.quantity.toString() + "x"

            // Visibility is set in both branches because recycled rows keep the last value; GONE
            // also removes the marker's space.
            if (card.isCompanion) {
                companionImageView.visibility = View.VISIBLE
            } else {
                companionImageView.visibility = View.GONE
            }

            // The click builds the detail intent from the card name and starts it from the
            // holder's context.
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
