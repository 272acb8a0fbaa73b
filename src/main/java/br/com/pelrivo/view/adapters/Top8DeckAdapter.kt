/*
 * Shows a fixed list of Top8Deck records in a RecyclerView, one list_item_top8deck row each with a
 * cover image, deck name, player name and qualification. onBindViewHolder passes the deck at the
 * position, the position and the listener to the holder's bind, which fills the row and wires its
 * click. The adapter has no method to replace the list; it reads whatever the passed List holds
 * when rows are counted and bound.
 */
package br.com.pelrivo.view.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.pelrivo.R
import br.com.pelrivo.model.firebase.Top8Deck

import com.squareup.picasso.Picasso

class Top8DeckAdapter (private val context: Context, private val dataSource: List<Top8Deck>, private val listener: OnItemClickListener) : RecyclerView.Adapter<Top8DeckAdapter.Top8DeckViewHolder>() {

    private val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Top8DeckViewHolder {
        val view = inflater.inflate(R.layout.list_item_top8deck, parent, false)
        // Placeholder handler that bind replaces.
        view.setOnClickListener {}
        return Top8DeckViewHolder(context, view)
    }

    override fun onBindViewHolder(holder: Top8DeckViewHolder, position: Int) {
        val deck = this.dataSource[position]
        holder.bind(deck, position, listener)
    }

    override fun getItemCount() = dataSource.size

    class Top8DeckViewHolder (val context: Context, itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var deckImageView: ImageView = itemView.findViewById(R.id.deckImageView)
        private var deckNameTextView: TextView = itemView.findViewById(R.id.deckNameTextView)
        private var playerNameTextView: TextView = itemView.findViewById(R.id.playerNameTextView)
        private var qualificationTextView: TextView = itemView.findViewById(R.id.qualificationTextView)

        fun bind(deck: Top8Deck, index:Int, listener: OnItemClickListener) {
            deckNameTextView.text = deck.name
            playerNameTextView.text = deck.playerName
            qualificationTextView.text = deck.qualification
            // The cover is loaded only when coverImage is non-null and also passes isValidUrl; no
            // load starts otherwise.
            if (deck.coverImage != null && URLUtil.isValidUrl(deck.coverImage)) {
                Picasso.get().load(deck.coverImage).into(deckImageView)
            }
            // A click reports this deck and its bind-time position to the listener.
            itemView.setOnClickListener {
                listener.onItemClick(deck, index)
            }
        }
    }
    interface OnItemClickListener {
        fun onItemClick(item: Top8Deck, index:Int)
    }
}
