/*
 * Turns a list of UserDeck entries into RecyclerView rows showing name, format, legality, card
 * counts and a cover image, and reports row taps and trash-icon taps to an OnItemClickListener.
 * The adapter inflates each row and wraps it in a UserDeckViewHolder. On every bind it hands the
 * holder the deck, its position and the listener. The holder looks up its child views once and
 * rewrites them on each bind.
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
import br.com.pelrivo.model.firebase.UserDeck

import com.squareup.picasso.Picasso

class UserDeckAdapter (
        private val context: Context,
        private val dataSource: List<UserDeck>,
        private val listener: OnItemClickListener
) : RecyclerView.Adapter<UserDeckAdapter.UserDeckViewHolder>() {
    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserDeckViewHolder {
        val convertView = inflater.inflate(R.layout.list_item_user_deck, parent, false)

        convertView.setOnClickListener {
        }

        return UserDeckViewHolder(context, convertView)
    }

    override fun onBindViewHolder(holder: UserDeckViewHolder, position: Int) {
        // The position given here is captured by the holder's click handlers as the index passed
        // back to the listener.
        holder.bind(dataSource[position], position, listener)
    }

    override fun getItemCount(): Int = dataSource.size

    interface OnItemClickListener {
        fun onItemClick(item: UserDeck, index: Int)
        fun onItemRemove(item: UserDeck, index: Int)
    }

    class UserDeckViewHolder(val context: Context, itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val deckCoverPhotoImageView: ImageView = itemView.findViewById(R.id.deckCoverPhotoImageView)
        private val deckNameTextView: TextView = itemView.findViewById(R.id.deckNameTextView)
        private val deckFormatTextView: TextView = itemView.findViewById(R.id.deckFormatTextView)
        private val deckLegalityTextView: TextView = itemView.findViewById(R.id.deckLegalityTextView)
        private val deckQuantityCardsTextView: TextView = itemView.findViewById(R.id.deckQuantityCardsTextView)
        private val trashImageView: ImageView = itemView.findViewById(R.id.trashImageView)

        /**
         * Every field and both click handlers are rewritten on each call, because a recycled
         * holder still carries the previous deck's values.
         */
        fun bind(deck: UserDeck, itemIndex: Int, listener: OnItemClickListener) {
            deckNameTextView.text = deck.name
            deckFormatTextView.text = deck.format
            deckLegalityTextView.text = if(deck.isValid) "Legal" else "Ilegal"
            // Shows the main-deck and sideboard counts joined by a slash, so 60 main and 15
            // sideboard cards display as 60/15.
            deckQuantityCardsTextView.text = "${deck.mainDeckQuantityCards()}/${deck.sideboardQuantityCards()}"

            if (deck.coverImageURL != null && deck.coverImageURL != "") {
                Picasso.get()
                        .load(deck.coverImageURL)
                        .resize(85, 65)
                        .centerCrop()
                        .into(deckCoverPhotoImageView)
            } else {
                // Cancels any load still pending for a previous deck on this recycled view, so it
                // cannot overwrite the cleared image.
                Picasso.get().cancelRequest(deckCoverPhotoImageView)
                deckCoverPhotoImageView.setImageDrawable(null)
            }

            trashImageView.setOnClickListener {
                listener.onItemRemove(deck, itemIndex)
            }

            itemView.setOnClickListener {
                listener.onItemClick(deck, itemIndex)
            }
        }
    }
}
