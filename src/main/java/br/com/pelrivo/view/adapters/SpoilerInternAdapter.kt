/*
 * Shows spoiler card images in a RecyclerView and reports a row click to OnItemClickListener with
 * the card name and its position. Images load through Picasso under the card's stable cache key.
 * updateList replaces the adapter's own mutable list and rebinds every row, and a null argument
 * leaves the list empty.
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
import br.com.pelrivo.model.firebase.SpoilerCard

import com.squareup.picasso.Picasso

class SpoilerInternAdapter(val context: Context,
                           private val dataSource: MutableList<SpoilerCard>,
						   private val listener: OnItemClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

	private val inflater: LayoutInflater
			= context.getSystemService( Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

	//region Spoiler Card View Holder

	class SpoilerCardInternViewHolder(val context: Context, itemView: View) : RecyclerView.ViewHolder(itemView) {

		private val cardImageView: ImageView = itemView.findViewById(R.id.list_item_spoiler_card_imageview)

		/**
		 * The index is captured at bind time, so a click reports the position the row had when it
		 * was last bound.
		 */
		fun bind(spoilerCard: SpoilerCard,
				 index: Int,
				 listener: OnItemClickListener) {

			// Without a valid URL the image is cleared, so a recycled holder drops the previous
			// card's image.
			if(URLUtil.isValidUrl(spoilerCard.url)) {

				Picasso.get()
					.load(spoilerCard.url)
					.stableKey(spoilerCard.getStableKey())
					.into(cardImageView)
			} else {
				Picasso.get().cancelRequest(cardImageView)
				cardImageView.setImageDrawable(null)
			}

			itemView.setOnClickListener { listener.onItemClick(spoilerCard.name, index) }
		}
	}

	//endregion

	//region Recycler

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SpoilerCardInternViewHolder {

		val itemView = inflater.inflate(R.layout.list_item_spoiler_card_intern, parent, false)

		return SpoilerCardInternViewHolder(context, itemView)
	}

	/**
	 * onCreateViewHolder only creates SpoilerCardInternViewHolder, so the cast holds for every
	 * holder.
	 */
	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

		(holder as SpoilerCardInternViewHolder).bind(dataSource[position], position, listener)
	}

	override fun getItemCount(): Int {

		return dataSource.size
	}

	//endregion

	//region Implementation

	fun updateList(cards: List<SpoilerCard>?) {

		// The list is cleared first, so a null argument empties it instead of keeping the old
		// cards.
		dataSource.clear()

		cards?.let {
			dataSource.addAll(it)
		}

		this.notifyDataSetChanged()
	}

	//endregion

	//region Item Selected Interface

	interface OnItemClickListener {

		fun onItemClick(cardName: String, index: Int)
	}

	//endregion
}
