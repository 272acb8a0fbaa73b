/*
 * Shows a list of MTGStockCard price changes in a RecyclerView. Each row gets the card image,
 * name, set, present and past prices, and a percentage whose background depends on its sign. The
 * adapter owns a mutable list. updateList replaces that list and updateOrder re-sorts it by
 * percentage. updateCurrency switches between dollar prices and prices converted with a quotation
 * read from user preferences. Each of these calls ends with notifyDataSetChanged, so every visible
 * row is bound again with the current list and currency flag.
 */
package br.com.pelrivo.view.adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.pelrivo.R
import br.com.pelrivo.model.rest.MTGStockCard
import br.com.pelrivo.model.rest.MTGStockPrint
import br.com.pelrivo.utils.UserPreferencesUtils
import br.com.pelrivo.viewModel.MTGStocksViewModel

import com.squareup.picasso.Picasso

import java.text.DecimalFormat
import java.text.NumberFormat

class SpikeAdapter(val context: Context,
                   private var isDollar: Boolean,
                   private val dataSource: MutableList<MTGStockCard>,
				   private val listener: OnItemClickListener) : RecyclerView.Adapter<SpikeAdapter.SpikeViewHolder>() {

	private val inflater: LayoutInflater
			= context.getSystemService( Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

	//region Spike View Holder

	class SpikeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

		private val cardImageView: ImageView = itemView.findViewById(R.id.cardImageView)
		private val cardNameTextView: TextView = itemView.findViewById(R.id.cardNameTextView)
		private val cardEditionTextView: TextView = itemView.findViewById(R.id.cardEditionTextView)
		private val newTextView: TextView = itemView.findViewById(R.id.newTextView)
		private val oldTextView: TextView = itemView.findViewById(R.id.oldTextView)
		private val percentTextView: TextView = itemView.findViewById(R.id.percentTextView)

		/**
		 * Fills every view from one card. The index and listener are captured in the row click, so
		 * a click reports the adapter position the row had when it was last bound.
		 */
		fun bind(card: MTGStockCard,
				 index: Int,
				 isDollar: Boolean,
				 context: Context,
				 listener: OnItemClickListener) {

			// A card without a print is bound with an empty one, so a recycled holder shows none
			// of the previous row's texts or click listener.
			val print = card.print ?: MTGStockPrint()

			// The image is loaded only when the URL is valid. Otherwise the card back replaces
			// what the view showed before.
			if(URLUtil.isValidUrl(print.image)) {

				Picasso.get()
					.load(print.image)
					.placeholder(R.drawable.ic_cardback)
					.into(cardImageView)
			} else {
				Picasso.get().cancelRequest(cardImageView)
				cardImageView.setImageResource(R.drawable.ic_cardback)
			}
			cardNameTextView.text = print.name
			cardEditionTextView.text = print.setName

			val currencySign = if(isDollar) "$" else "R$"

			// The locale's currency format is used only for grouping and decimals. Its symbol is
			// blanked, and the code's own sign is put in front instead.
			val currencyFormat = NumberFormat.getCurrencyInstance()

			(currencyFormat as DecimalFormat).decimalFormatSymbols =
				currencyFormat.decimalFormatSymbols.apply {

					currencySymbol = ""
				}

			var dollarQuotation = 1.0

			// In the non-dollar mode, prices are multiplied by a quotation read from preferences,
			// or by 3.5 when the stored string is empty. A comma is turned into a dot first, so
			// "5,25" parses as 5.25. For example, a 2.0 price with the 3.5 fallback is formatted
			// from 7.0.
			if(!isDollar) {

				dollarQuotation = 3.5
				val preferences = UserPreferencesUtils(context)
				val quotation = preferences.getString("dollarQuotation")

				if(quotation != "")
					dollarQuotation = quotation.replace(",", ".").toDouble()
			}

			card.presentPrice?.let {

				newTextView.text = "$currencySign${currencyFormat.format(it * dollarQuotation)}"
			}

			card.pastPrice?.let {

				oldTextView.text = "$currencySign${currencyFormat.format(it * dollarQuotation)}"
			}

			percentTextView.text = "${card.percentage}%"

			// A null percentage counts as 0.0 here, so it gets the same background as a gain. Only
			// values below zero take the other color.
			if((card.percentage ?: 0.0) < 0.0) {

				percentTextView.setBackgroundColor(Color.parseColor("#D50000"))
			} else
				percentTextView.setBackgroundColor(Color.parseColor("#214615"))

			itemView.setOnClickListener {listener.onItemClick(card, index) }
		}
	}

	//endregion

	//region Recycler

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SpikeViewHolder {

		val itemView = inflater.inflate(R.layout.list_item_spike, parent, false)

		itemView.setOnClickListener { }

		return SpikeViewHolder(itemView)
	}

	override fun onBindViewHolder(holder: SpikeViewHolder, position: Int) {

		holder.bind(dataSource[position], position, isDollar, context, listener)
	}

	override fun getItemCount(): Int {

		return dataSource.size
	}

	//endregion

	//region Implementation

	fun updateCurrency(isDollar: Boolean) {
		// onBindViewHolder reads the new flag, so rebinding all rows redraws every price in the
		// new currency.
		this.isDollar = isDollar
		this.notifyDataSetChanged()
	}

	fun updateOrder(order: MTGStocksViewModel.MTGStocksOrder) {

		// The list is copied before dataSource is cleared, because the sort must run on the old
		// contents. DOWN sorts by percentage ascending, so the biggest drop comes first, and any
		// other order sorts descending. Kotlin puts null percentages first in ascending order and
		// last in descending order.
		val list = mutableListOf<MTGStockCard>()
		list.addAll(dataSource)
		dataSource.clear()
		if(order == MTGStocksViewModel.MTGStocksOrder.DOWN)
			dataSource.addAll(list.sortedBy { it.percentage })
		else
			dataSource.addAll(list.sortedByDescending { it.percentage })

		notifyDataSetChanged()
	}

	fun updateList(cards: List<MTGStockCard>) {

		dataSource.clear()
		dataSource.addAll(cards)
		notifyDataSetChanged()
	}

	//endregion

	//region Item Selected Interface

	interface OnItemClickListener {

		fun onItemClick(item: MTGStockCard, index: Int)
	}

	//endregion
}
