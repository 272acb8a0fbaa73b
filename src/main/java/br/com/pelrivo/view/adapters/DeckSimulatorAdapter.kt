/*
 * Shows the cards of a user deck as a RecyclerView of images, one row per UserDeckCard, and loads
 * each image through Picasso with the card back as placeholder. The adapter has no method to
 * replace or change its list.
 */
package br.com.pelrivo.view.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import br.com.pelrivo.R
import br.com.pelrivo.model.firebase.UserDeckCard

import com.squareup.picasso.Picasso

class DeckSimulatorAdapter(val context: Context,
                           private val dataSource: List<UserDeckCard>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var inflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Kotlin allows this override to declare the concrete holder type. onBindViewHolder still has
     * to cast, because the adapter is typed on RecyclerView.ViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimulatorCardViewHolder {
        val view = inflater.inflate(R.layout.list_item_simulator_card, parent, false)
        return SimulatorCardViewHolder(context, view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as SimulatorCardViewHolder
        viewHolder.bind(dataSource[position])
    }

    override fun getItemCount(): Int {
        return dataSource.size
    }

    class SimulatorCardViewHolder(val context: Context, itemView: View) : RecyclerView.ViewHolder(itemView) {

        private var cardImageView: ImageView = itemView.findViewById(R.id.list_item_simulator_card_imageview)

        fun bind(card: UserDeckCard) {

            // Without a valid URL, the card back replaces whatever the recycled view showed.
            if (URLUtil.isValidUrl(card.imageURL)) {
                Picasso.get().load(card.imageURL).placeholder(R.drawable.ic_cardback).into(cardImageView)
            } else {
                // Cancelling first stops a load still running for the card this recycled view
                // showed before. Without it, that load could replace the card back when it
                // finishes.
                Picasso.get().cancelRequest(cardImageView)
                cardImageView.setImageResource(R.drawable.ic_cardback)
            }
        }
    }
}
