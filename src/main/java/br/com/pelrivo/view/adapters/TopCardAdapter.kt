/*
 * Shows a ranked list of MostPlayedCard items in a RecyclerView. The adapter keeps the mutable
 * list it was given and refills it in place through updateList, then asks the view to rebind every
 * row. Each row holder fills its views from one card and sends taps on the row, with the card and
 * its index, to the OnItemClickListener.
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
import br.com.pelrivo.model.firebase.MostPlayedCard

import com.squareup.picasso.Picasso

class TopCardAdapter(val context: Context, private val dataSource: MutableList<MostPlayedCard>, private val listener: OnItemClickListener) : RecyclerView.Adapter<TopCardAdapter.TopCardViewHolder>() {

    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    interface OnItemClickListener {
        fun onItemClick(item: MostPlayedCard, index: Int)
    }

    class TopCardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val cardImageView: ImageView = itemView.findViewById(R.id.cardImageView)
        private val cardNameTextView: TextView = itemView.findViewById(R.id.cardNameTextView)
        private val positionTextView: TextView = itemView.findViewById(R.id.positionTextView)
        private val decksPercentTextView: TextView = itemView.findViewById(R.id.decksPercentTextView)
        private val numberPlayedTextView: TextView = itemView.findViewById(R.id.numberPlayedTextView)

        /**
         * Fills every text view on each bind because holders are recycled and may still show an
         * earlier card.
         */
        fun bind(card: MostPlayedCard, position: Int, listener: OnItemClickListener) {
            if (URLUtil.isValidUrl(card.url)) {
                Picasso.get().load(card.url).placeholder(R.drawable.ic_cardback).into(cardImageView)
            }
            cardNameTextView.text = card.name
            // Rank is one-based: the row at position 0 shows "1" and the row at position 9 shows
            // "10".
            positionTextView.text = (position + 1).toString()
            decksPercentTextView.text = card.percentage
            numberPlayedTextView.text = card.playedNumber
            // The handler captures this bind's card and position and is replaced on each rebind,
            // so a tap reports the row as last bound.
            itemView.setOnClickListener { listener.onItemClick(card, position) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TopCardViewHolder {
        val rootView = inflater.inflate(R.layout.list_item_top_card, parent, false)
        rootView.setOnClickListener { }
        return TopCardViewHolder(rootView)
    }

    override fun onBindViewHolder(holder: TopCardViewHolder, position: Int) {
        holder.bind(dataSource[position], position, listener)
    }

    override fun getItemCount(): Int {
        return dataSource.size
    }
    
    /**
     * Clears and refills the list passed to the constructor, so that same list object changes too;
     * notifyDataSetChanged then rebinds all rows rather than animating single changes.
     */
    fun updateList(cards: List<MostPlayedCard>) {
        dataSource.clear()
        dataSource.addAll(cards)
        this.notifyDataSetChanged()
    }
}
