/*
 * Binds Card objects to RecyclerView rows that show the card image, the mana cost as a row of
 * symbol icons, the name, the type and the sets the card is valid in. Rows are read from the
 * caller's mutable list; updateList refills that list in place and then redraws every row. At bind
 * time each view holder looks up its mana symbol drawables by name. It reports clicks with the
 * card and its position at bind time.
 */
package br.com.pelrivo.view.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.pelrivo.R
import br.com.pelrivo.model.rest.Card

import com.squareup.picasso.Picasso

class CardAdapter(private val context: Context,
                  private val dataSource: MutableList<Card>,
                  private val listener: OnItemClickListener) : RecyclerView.Adapter<CardAdapter.CardViewHolder>() {

    private var inflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    interface OnItemClickListener {
        fun onItemClick(item: Card, index: Int)
    }

    fun updateList(cards: List<Card>) {
        this.dataSource.clear()
        this.dataSource.addAll(cards)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
        val view = inflater.inflate(R.layout.list_item_card, parent, false)

        view.setOnClickListener {

        }

        return CardViewHolder(context, view)
    }

    override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
        holder.bind(dataSource[position], position, listener)
    }

    override fun getItemCount(): Int {
        return dataSource.size
    }

    class CardViewHolder(val context: Context, itemView: View) : RecyclerView.ViewHolder(itemView) {

        private var cardImageView: ImageView = itemView.findViewById(R.id.cardImageView)
        private var linearLayoutManaCost: LinearLayout = itemView.findViewById(R.id.linearLayoutManaCost)
        private var nameTextView: TextView = itemView.findViewById(R.id.nameTextView)
        private var typeTextView: TextView = itemView.findViewById(R.id.typeTextView)
        private var validSetsTextView: TextView = itemView.findViewById(R.id.validSetsTextView)

        fun bind(card: Card, index: Int, listener: OnItemClickListener) {

            // Picasso loads the image using the card's stable key as its cache key and shows the
            // card back until the image arrives. A null or invalid URL shows the card back
            // directly.
            if (URLUtil.isValidUrl(card.getImageUrl())) {
                Picasso.get().load(card.getImageUrl()).stableKey(card.getStableKey()).placeholder(R.drawable.ic_cardback).into(cardImageView)
            } else {
                cardImageView.setImageResource(R.drawable.ic_cardback)
            }

            // Icons from the earlier binding are removed first; otherwise a recycled row would
            // keep them and add new ones after them.
            linearLayoutManaCost.removeAllViews()
            for (mana in card.getManaCostFormatted()) {
                // A symbol such as "{W}" becomes "w" and is looked up as the drawable
                // mana_symbol_w. A symbol with no matching drawable gets id 0 and is skipped, so
                // it does not appear.
                var resourceName = mana.lowercase()
                    .replace("{","")
                    .replace("}", "")

                val resourceId = context.resources.getIdentifier(
                    "mana_symbol_$resourceName",
                    "drawable",
                    context.packageName)

                if (resourceId != 0) {
                    val imageView = ImageView(context)
                    // Sizes are in raw pixels: each icon is 45 by 45 with a 2 pixel start margin,
                    // and so does not scale with screen density.
                    val layoutParams = LinearLayout.LayoutParams(45, 45)

                    layoutParams.marginStart = 2
                    imageView.layoutParams = layoutParams
                    imageView.setImageResource(resourceId)

                    linearLayoutManaCost.addView(imageView)
                }
            }

            nameTextView.text = card.nameByLayout()
            typeTextView.text = card.typeByLayout()

            val validSets = card.getValidSets()

            // A null, empty or whitespace-only value shows the not-legal text. Otherwise the sets
            // fill the placeholder in the card_valid_sets string.
            if (!validSets.isNullOrBlank()) {
                validSetsTextView.text = String.format(context.getString(R.string.card_valid_sets), validSets)
            } else {
                validSetsTextView.text = context.getString(R.string.card_not_legal)
            }

            itemView.setOnClickListener { listener.onItemClick(card, index) }
        }
    }
}
