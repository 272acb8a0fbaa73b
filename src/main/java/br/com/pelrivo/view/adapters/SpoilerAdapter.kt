/*
 * Shows spoiler cards in a RecyclerView, and each row takes one of three looks chosen by its data.
 * A row with a valid URL shows the card image and opens the card detail screen. The row at
 * position 1, named "**preview**" and carrying one of four drawable names as its URL, shows that
 * drawable with a preview label and opens the preview screen. Any other row shows a more-cards
 * layout and opens the spoilers screen. Every click first reports to the HomeAdapterListener,
 * passing true only in the card-image case.
 */
package br.com.pelrivo.view.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import br.com.pelrivo.R
import br.com.pelrivo.model.firebase.SpoilerCard
import br.com.pelrivo.model.rest.Card
import br.com.pelrivo.model.rest.CardImageUris
import br.com.pelrivo.view.activities.CardDetailActivity
import br.com.pelrivo.view.activities.PreviewActivity
import br.com.pelrivo.view.activities.SpoilersActivity

import com.squareup.picasso.Picasso

/**
 * The list is read-only and the adapter has no update method, so the rows stay as they were given
 * at construction.
 */
class SpoilerAdapter(val context: Context,
					 private val dataSource: List<SpoilerCard>,
					 private val listener: HomeAdapter.HomeAdapterListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

	private val inflater: LayoutInflater
			= context.getSystemService( Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

	//region Spoiler Card View Holder

	class SpoilerCardViewHolder(val context: Context, itemView: View) : RecyclerView.ViewHolder(itemView) {

		private val cardImageView: ImageView = itemView.findViewById(R.id.list_item_spoiler_card_imageview)
		private val moreCardsConstraintLayout: ConstraintLayout = itemView.findViewById(R.id.list_item_spoiler_more_cards)
		private val previewTextView: TextView = itemView.findViewById(R.id.previewTextView)

		/**
		 * Each branch sets all three visibilities and a new click listener, so a recycled holder
		 * keeps nothing from its previous row.
		 */
		fun bind(spoilerCard: SpoilerCard,
				 listener: HomeAdapter.HomeAdapterListener,
				 position: Int) {

			if(URLUtil.isValidUrl(spoilerCard.url)) {

				// stableKey makes Picasso cache the image under the card's key instead of its URL.
				Picasso.get()
					.load(spoilerCard.url)
					.stableKey(spoilerCard.getStableKey())
					.into(cardImageView)

				cardImageView.visibility = View.VISIBLE
				moreCardsConstraintLayout.visibility = View.GONE
				previewTextView.visibility = View.GONE

				itemView.setOnClickListener {

					listener.onSpoilerItemClick(true, position)

					val card = Card()
					card.imageUris = CardImageUris()
					card.name = spoilerCard.name
					card.imageUris?.normal = spoilerCard.url

					val intent = CardDetailActivity.newIntent(context, card.name, true)
					context.startActivity(intent)
				}
			} else if (position == 1 && spoilerCard.name == "**preview**" &&
				(spoilerCard.url == "ic_uncommon_wc"
						|| spoilerCard.url == "ic_rare_wc"
						|| spoilerCard.url == "ic_common_wc"
						|| spoilerCard.url == "ic_mythic_wc")) {

				// Here the URL field holds a drawable name. getIdentifier resolves that name in
				// this app's package, and 0 is used when resources is null.
				Picasso.get()
					.load(
						context.resources?.getIdentifier(
							spoilerCard.url,
							"drawable",
							context.packageName) ?: 0)
					.into(cardImageView)

				cardImageView.visibility = View.VISIBLE
				moreCardsConstraintLayout.visibility = View.GONE
				previewTextView.visibility = View.VISIBLE

				itemView.setOnClickListener {

					listener.onSpoilerItemClick(false, position)

					val intent = Intent(context, PreviewActivity::class.java)
					context.startActivity(intent)
				}
			} else {

				cardImageView.visibility = View.GONE
				moreCardsConstraintLayout.visibility = View.VISIBLE
				previewTextView.visibility = View.GONE

				itemView.setOnClickListener {

					listener.onSpoilerItemClick(false, position)

					val intent = Intent(context, SpoilersActivity::class.java)
					context.startActivity(intent)
				}
			}
		}
	}

	//endregion

	//region Recycler

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SpoilerCardViewHolder {

		val itemView = inflater.inflate(R.layout.list_item_spoiler_card, parent, false)

		return SpoilerCardViewHolder(context, itemView)
	}

	/**
	 * onCreateViewHolder only creates SpoilerCardViewHolder, so the cast holds for every holder.
	 */
	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

		(holder as SpoilerCardViewHolder).bind(dataSource[position], listener, position)
	}

	override fun getItemCount(): Int {

		return dataSource.size
	}

	//endregion
}
