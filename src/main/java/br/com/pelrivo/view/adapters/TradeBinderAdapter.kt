/*
 * Lists either the want cards or the have cards of one TradeBinder in a RecyclerView, chosen by
 * cardLocation, and lets each row edit quantity and foil state before saving. Unsaved edits live
 * only in the row's quantity text and foil switch, and an update button shows while they differ
 * from the card's saved values. Saving writes the edits into the card object and reports it, with
 * its index and location, through the holder's own listener, which onCreateViewHolder builds to
 * forward to the adapter listener. Confirming removal instead calls the adapter listener handed to
 * bind directly.
 */
package br.com.pelrivo.view.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.Button
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.pelrivo.R
import br.com.pelrivo.model.firebase.TradeBinder
import br.com.pelrivo.model.firebase.TradeBinderCard
import br.com.pelrivo.utils.DialogUtils
import br.com.pelrivo.view.activities.CardDetailActivity

import com.squareup.picasso.Picasso

class TradeBinderAdapter(
    private val context: Context,
    private val dataSource: TradeBinder,
    private val cardLocation: TradeBinderCard.CardLocation,
    private val listener: TradeBinderAdapterListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Callbacks the host implements; index is a position within the want or have list named by
     * cardLocation.
     */
    interface TradeBinderAdapterListener {
        fun onItemAskToRemove(index: Int, cardLocation: TradeBinderCard.CardLocation)
        fun onItemRemoveNegative()
        fun onItemRemovePositive(index: Int, cardLocation: TradeBinderCard.CardLocation)
        fun onItemUpdate(card: TradeBinderCard, index: Int, cardLocation: TradeBinderCard.CardLocation)
    }

    class TradeBinderViewHolder(
        val context: Context,
        private val tradeBinder: TradeBinder,
        val listener: TradeBinderViewHolderListener,
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {

        /**
         * Mirrors the adapter's callbacks; the adapter supplies the implementation that forwards
         * each call to its own listener.
         */
        interface TradeBinderViewHolderListener {
            fun onItemAskToRemove(index: Int, cardLocation: TradeBinderCard.CardLocation)
            fun onItemRemoveNegative()
            fun onItemRemovePositive(index: Int, cardLocation: TradeBinderCard.CardLocation)
            fun onItemUpdate(card: TradeBinderCard, index: Int, cardLocation: TradeBinderCard.CardLocation)
        }

        private val cardImageView: ImageView = itemView.findViewById(R.id.cardImageView)
        private val cardNameTextView: TextView = itemView.findViewById(R.id.cardNameTextView)
        private val editionTextView: TextView = itemView.findViewById(R.id.editionTextView)
        private val quantityTextView: TextView = itemView.findViewById(R.id.quantityTextView)
        private val actionButton: Button = itemView.findViewById(R.id.actionButton)
        private val removeImageView: ImageView = itemView.findViewById(R.id.removeImageView)
        private val plusImageView: ImageView = itemView.findViewById(R.id.plusImageView)
        private val minusImageView: ImageView = itemView.findViewById(R.id.minusImageView)
        private val foilSwitch: Switch = itemView.findViewById(R.id.foilSwitch)

        /**
         * Resets every view to the card's saved state because holders are recycled: the update
         * button is hidden and the remove icon is shown.
         */
        fun bind(card: TradeBinderCard, index: Int, cardLocation: TradeBinderCard.CardLocation, listener: TradeBinderAdapterListener) {
            cardNameTextView.text = card.name
            editionTextView.text = card.setName
            foilSwitch.isChecked = card.isFoil
            // Quantity is kept as text; the plus and minus handlers parse it with toInt, which
            // throws if the text is not a whole number.
            quantityTextView.text = card.quantity
            actionButton.text = context.getString(R.string.action_update)
            actionButton.visibility = View.GONE
            removeImageView.visibility = View.VISIBLE

            // With no valid URL, any pending Picasso load into this recycled ImageView is
            // cancelled so it cannot later replace the card-back image.
            if (card.imageURL != null && URLUtil.isValidUrl(card.imageURL)) {
                Picasso.get().load(card.imageURL).placeholder(R.drawable.ic_cardback).into(cardImageView)
            } else {
                Picasso.get().cancelRequest(cardImageView)
                cardImageView.setImageResource(R.drawable.ic_cardback)
            }

            cardImageView.invalidate()
            cardImageView.setOnClickListener {
                context.startActivity(CardDetailActivity.newIntent(context, card.name))
            }

            plusImageView.setOnClickListener {
                // Changes only the shown text, for example "3" becomes "4"; the card keeps its
                // saved quantity until the update button is pressed.
                quantityTextView.text = (quantityTextView.text.toString().toInt() + 1).toString()
                validateActionButtonVisibility(card)
            }

            minusImageView.setOnClickListener {
                // Decrement is skipped when the text is "1", so the minus button never takes the
                // quantity below one.
                if (quantityTextView.text.toString() != "1") {
                    quantityTextView.text = (quantityTextView.text.toString().toInt() - 1).toString()
                    validateActionButtonVisibility(card)
                }
            }

            removeImageView.setOnClickListener {
                // Yes calls onItemRemovePositive on the adapter listener passed to bind; the no
                // branch is empty, so onItemAskToRemove and onItemRemoveNegative are not called
                // from here.
                DialogUtils.showYesNoDialog(context, context.getString(R.string.card_remove),
                    context.getString(R.string.title_alert), {
                        listener.onItemRemovePositive(index, cardLocation)
                    }) {
                }
            }

            // A click listener on the switch runs after it has toggled, so isChecked already holds
            // the new value when the check runs.
            foilSwitch.setOnClickListener {
                validateActionButtonVisibility(card)
            }

            actionButton.setOnClickListener {
                updateCardData(card, index, cardLocation)
            }
        }

        /**
         * The update button shows while either the shown quantity or the switch state differs from
         * the card's saved value, and hides again once both match.
         */
        private fun validateActionButtonVisibility(card: TradeBinderCard) {
            when {
                card.quantity != quantityTextView.text -> actionButton.visibility = View.VISIBLE
                card.isFoil != foilSwitch.isChecked -> actionButton.visibility = View.VISIBLE
                else -> actionButton.visibility = View.GONE
            }
        }

        /**
         * Copies the edits into the card object itself before reporting it; the update button is
         * not hidden here and stays visible until the row is bound again.
         */
        private fun updateCardData(card: TradeBinderCard, index: Int, cardLocation: TradeBinderCard.CardLocation) {
            card.quantity = quantityTextView.text.toString()
            card.isFoil = foilSwitch.isChecked
            listener.onItemUpdate(card, index, cardLocation)
        }

    }

    /**
     * Each holder gets its own forwarding object; only onItemRemovePositive does extra work,
     * calling notifyDataSetChanged before it passes the call on.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val rootView = inflater.inflate(R.layout.list_item_tradebinder_card, parent, false)
        rootView.setOnClickListener { }
        return TradeBinderViewHolder(context, dataSource, object : TradeBinderViewHolder.TradeBinderViewHolderListener {
            override fun onItemAskToRemove(index: Int, cardLocation: TradeBinderCard.CardLocation) {
                listener.onItemAskToRemove(index, cardLocation)
            }

            override fun onItemRemoveNegative() {
                listener.onItemRemoveNegative()
            }

            override fun onItemRemovePositive(index: Int, cardLocation: TradeBinderCard.CardLocation) {
                notifyDataSetChanged()
                listener.onItemRemovePositive(index, cardLocation)
            }

            override fun onItemUpdate(card: TradeBinderCard, index: Int, cardLocation: TradeBinderCard.CardLocation) {
                listener.onItemUpdate(card, index, cardLocation)
            }
        }, rootView)
    }

    /**
     * Picks the card from want or have by cardLocation; if that list is null, nothing is bound.
     * The cast holds because onCreateViewHolder only ever creates TradeBinderViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val card = if (cardLocation == TradeBinderCard.CardLocation.WANT) dataSource.want?.get(position)
                    else dataSource.have?.get(position)
        if (card != null) {
            (holder as TradeBinderViewHolder).bind(card, position, cardLocation, listener)
        }
    }

    /**
     * A null want or have list counts as empty, giving zero rows.
     */
    override fun getItemCount(): Int {
        return if (cardLocation == TradeBinderCard.CardLocation.WANT) dataSource.want?.size ?: 0
        else dataSource.have?.size ?: 0
    }
}
