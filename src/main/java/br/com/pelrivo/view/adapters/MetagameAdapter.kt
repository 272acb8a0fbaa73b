/*
 * Shows metagame decks in a RecyclerView list, one row per deck with an image, name, deck count,
 * meta share and price. The adapter reads rows straight from the mutable list it was given. The
 * view holder fills one row on each bind. updateList swaps that list's contents in place and
 * redraws every row.
 */
package br.com.pelrivo.view.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.pelrivo.R
import br.com.pelrivo.model.firebase.MetagameDeck

import com.squareup.picasso.Picasso

/**
 * dataSource is held by reference, so updateList also changes the caller's list.
 */
class MetagameAdapter(val context: Context, private val dataSource: MutableList<MetagameDeck>) :
    RecyclerView.Adapter<MetagameAdapter.MetagameViewHolder>() {

    private val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Looks up the row's views once when the row is created, so bind only sets their content.
     */
    class MetagameViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val cardImageView: ImageView = itemView.findViewById(R.id.cardMiniatureImageView)
        private val deckNameTextView: TextView = itemView.findViewById(R.id.deckNameTextView)
        private val quantityTextView: TextView = itemView.findViewById(R.id.quantityTextView)
        private val metaPercentTextView: TextView = itemView.findViewById(R.id.metaPercentTextView)
        private val priceTextView: TextView = itemView.findViewById(R.id.priceTextView)

        @SuppressLint("SetTextI18n")
        fun bind(deck: MetagameDeck) {
            // A recycled row drops the previous deck's image: a deck without a valid url shows
            // the card back.
            Picasso.get().cancelRequest(cardImageView)
            cardImageView.setImageResource(R.drawable.ic_cardback)
            // Both a null and an empty url keep the card back set just above.
            if (deck.url != null && deck.url != "") {
                val url = deck.url ?: ""
                // A non-empty but malformed url skips the image load. A valid one shows the
                // card-back placeholder while it loads.
                if (URLUtil.isValidUrl(url)) {
                    Picasso.get()
                        .load(url)
                        .placeholder(R.drawable.ic_cardback).into(cardImageView)
                }
            }

            // Name, counts, meta share and price are set for every deck.
            deckNameTextView.text = deck.name
            // The count column shows the deck's decks field as is.
            quantityTextView.text = deck.decks
            metaPercentTextView.text = deck.meta
            priceTextView.text = deck.price
        }
    }

    /**
     * The empty listener makes the row clickable, but bind never sets a real one, so a tap does
     * nothing.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MetagameViewHolder {
        val view = inflater.inflate(R.layout.list_item_metagame_deck, parent, false)
        view.setOnClickListener {
            // Nenhuma ação ao clicar no item
        }
        return MetagameViewHolder(view)
    }

    override fun onBindViewHolder(holder: MetagameViewHolder, position: Int) {
        val decklist = dataSource[position]
        holder.bind(decklist)
    }

    override fun getItemCount(): Int {
        return dataSource.size
    }

    /**
     * Clears and refills the list in place, then rebinds every visible row, since no finer change
     * is reported.
     */
    fun updateList(decks: List<MetagameDeck>) {
        dataSource.clear()
        dataSource.addAll(decks)
        notifyDataSetChanged()
    }
}
