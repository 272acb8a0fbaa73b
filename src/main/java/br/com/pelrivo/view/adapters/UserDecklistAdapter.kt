/*
 * Shows a deck as a scrolling list where each entry from the deck's listAllCards() becomes a row:
 * a String becomes a section title and a Pair of card location and card becomes an editable card
 * row. Card rows change quantity and foil only in their views until the update button copies those
 * values into the stored card, which refreshes the whole list and tells the listener. Removal asks
 * the listener first, shows a yes/no dialog and, on yes, deletes matching cards from the deck's
 * main deck or sideboard. The adapter and every card holder share the same UserDeck object, so
 * edits made by a holder are what the next listAllCards() call returns.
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
import br.com.pelrivo.model.firebase.UserDeck
import br.com.pelrivo.model.firebase.UserDeckCard
import br.com.pelrivo.utils.DialogUtils
import br.com.pelrivo.view.activities.CardDetailActivity
import com.squareup.picasso.Picasso

/**
 * Each of the three methods that look up items calls listAllCards() again, so counts and positions
 * always follow the current contents of the deck.
 */
class UserDecklistAdapter(
    private val context: Context,
    private val dataSource: UserDeck?,
    private val listener: UserDecklistAdapterListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface UserDecklistAdapterListener {
        fun onItemClick(item: UserDeckCard, index: Int)
        fun onItemAskToRemove(index: Int)
        fun onItemRemovePositive()
        fun onItemRemoveNegative()
        fun onItemUpdate(index: Int)
    }

    /**
     * The values are the view-type ids returned by getItemViewType and checked in
     * onCreateViewHolder.
     */
    enum class CellType(val value: Int) {
        TITLE(100),
        CARD(200)
    }

    private val inflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Receives the adapter's deck so it can change the deck directly when a card is removed.
     */
    class UserDecklistViewHolder(
        val context: Context,
        val deck: UserDeck?,
        val listener: UserDecklistViewHolderListener,
        itemView: View
    ) :
        RecyclerView.ViewHolder(itemView) {

        /**
         * The adapter passes an implementation that forwards each call to its own listener;
         * onItemUpdate also refreshes the list first.
         */
        interface UserDecklistViewHolderListener {
            fun onItemAskToRemove(index: Int)
            fun onItemRemovePositive()
            fun onItemRemoveNegative()
            fun onItemUpdate(index: Int)
        }

        private var cardImageView: ImageView = itemView.findViewById(R.id.cardImageView)
        private var companionImageView: ImageView = itemView.findViewById(R.id.companionImageView)
        private var cardNameTextView: TextView = itemView.findViewById(R.id.cardNameTextView)
        private var editionTextView: TextView = itemView.findViewById(R.id.editionTextView)
        private var legalityTextView: TextView = itemView.findViewById(R.id.legalityTextView)
        private var quantityTextView: TextView = itemView.findViewById(R.id.quantityTextView)
        private var actionButton: Button = itemView.findViewById<Button>(R.id.addButton)
        private var removeImageView: ImageView = itemView.findViewById(R.id.removeImageView)
        private var plusImageView: ImageView = itemView.findViewById(R.id.plusImageView)
        private var minusImageView: ImageView = itemView.findViewById(R.id.minusImageView)
        internal var foilSwitch: Switch = itemView.findViewById(R.id.foilSwitch)

        /**
         * The listener parameter hides the holder's listener property. Inside this method the
         * ask-to-remove, the dialog's "no" and the row click go straight to the adapter's
         * listener. The dialog's "yes" and the update button reach it through removeCard and
         * updateCardData, which use the holder's wrapping listener.
         */
        fun bind(
            card: UserDeckCard,
            cardLocation: UserDeckCard.CardLocation,
            index: Int,
            listener: UserDecklistAdapter.UserDecklistAdapterListener
        ) {
            cardNameTextView.text = card.name
            editionTextView.text = card.setName
            foilSwitch.isChecked = card.isFoil
            quantityTextView.text = card.quantity
            actionButton.text = context.getString(R.string.action_update)
            // Each bind hides the update button, so a recycled row never shows a button left over
            // from unsaved edits to another card.
            actionButton.visibility = View.GONE
            removeImageView.visibility = View.VISIBLE

            // The companion marker appears only for a companion that sits in the sideboard with a
            // quantity of exactly "1".
            if (card.isCompanion && cardLocation == UserDeckCard.CardLocation.SIDEBOARD && card.quantity == "1") {
                companionImageView.visibility = View.VISIBLE
            } else {
                companionImageView.visibility = View.GONE
            }

            if (card.isLegal) {
                legalityTextView.text = "${deck?.format} Legal"
                legalityTextView.setBackgroundResource(R.drawable.border_legal_card)
            } else {
                legalityTextView.text = "${deck?.format} Ilegal"
                legalityTextView.setBackgroundResource(R.drawable.border_ilegal_card)
            }

            // Cards without a valid URL cancel any pending load on this recycled view, so an older
            // card's image cannot arrive later and replace the card back.
            if (card.imageURL != null && URLUtil.isValidUrl(card.imageURL)) {
                Picasso.get()
                    .load(card.imageURL)
                    .stableKey(card.getStableKey())
                    .placeholder(R.drawable.ic_cardback)
                    .into(cardImageView)
            } else {
                Picasso.get().cancelRequest(cardImageView)
                cardImageView.setImageResource(R.drawable.ic_cardback)
            }

            cardImageView.invalidate()

            cardImageView.setOnClickListener {
                val intent = CardDetailActivity.newIntent(context, card.name)
                context.startActivity(intent)
            }

            // The quantity is read back from the text, not from the card. Pressing plus twice on a
            // stored "2" shows "4" while the card still holds "2".
            plusImageView.setOnClickListener {
                quantityTextView.text = (quantityTextView.text.toString().toInt() + 1).toString()
                validateActionButtonVisibility(card)
            }

            // The quantity never goes below 1. At "1" the click does nothing and the button state
            // is left as it is.
            minusImageView.setOnClickListener {
                if (quantityTextView.text.toString() == "1") return@setOnClickListener
                quantityTextView.text = (quantityTextView.text.toString().toInt() - 1).toString()
                validateActionButtonVisibility(card)
            }

            // The listener hears about the request before the dialog opens. A "yes" goes to
            // removeCard and a "no" to onItemRemoveNegative.
            removeImageView.setOnClickListener {
                listener.onItemAskToRemove(index)
                DialogUtils.showYesNoDialog(
                    context,
                    context.getString(R.string.card_remove),
                    context.getString(R.string.title_alert),
                    {
                        removeCard(card, cardLocation)
                    },
                    {
                        listener.onItemRemoveNegative()
                    }
                )

            }

            foilSwitch.setOnClickListener {
                validateActionButtonVisibility(card)
            }

            itemView.setOnClickListener {
                listener.onItemClick(card, index)
            }

            // Only this button writes the shown quantity and foil into the card. Plus, minus and
            // the switch change the views alone.
            actionButton.setOnClickListener {
                updateCardData(card, index)
            }
        }

        /**
         * The button shows while either shown value differs from the stored card. With a stored
         * "2" and no foil, showing "3" makes it visible, and going back to "2" with the switch
         * unchanged hides it again.
         */
        private fun validateActionButtonVisibility(card: UserDeckCard) {
            if (card.quantity != quantityTextView.text) {
                actionButton.visibility = View.VISIBLE
            } else if (card.isFoil != foilSwitch.isChecked) {
                actionButton.visibility = View.VISIBLE
            } else {
                actionButton.visibility = View.GONE
            }
        }

        /**
         * Removes every entry in the chosen list that matches the stored card's name, set and
         * foil, whatever the switch shows unsaved. With no deck, or a null list, it returns
         * without calling the listener.
         */
        internal fun removeCard(card: UserDeckCard, cardLocation: UserDeckCard.CardLocation) {
            deck ?: return

            if (cardLocation == UserDeckCard.CardLocation.MAINDECK) {
                if (deck.mainDeck == null) return

                deck.mainDeck?.removeAll {
                    it.name == card.name &&
                            it.isFoil == card.isFoil &&
                            it.set == card.set
                }

                listener.onItemRemovePositive()
            } else {
                if (deck.sideboard == null) return
                deck.sideboard?.removeAll {
                    it.name == card.name &&
                            it.isFoil == card.isFoil &&
                            it.set == card.set
                }

                listener.onItemRemovePositive()
            }
        }

        /**
         * Changes the card object in place, which is the same object the deck holds, then lets the
         * adapter refresh before telling its own listener.
         */
        private fun updateCardData(card: UserDeckCard, index: Int) {
            card.quantity = quantityTextView.text.toString()
            card.isFoil = foilSwitch.isChecked
            listener.onItemUpdate(index)
        }
    }

    class TitleViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        private var titleTextView: TextView = itemView.findViewById(R.id.titleTextView)

        fun bind(title: String) {
            titleTextView.text = title
        }
    }

    /**
     * Any item that is not a String, including a missing item when there is no deck, is treated as
     * a card row.
     */
    override fun getItemViewType(position: Int): Int {
        val item = dataSource?.listAllCards()?.get(position)
        return if (item is String) {
            CellType.TITLE.value
        } else {
            CellType.CARD.value
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == CellType.TITLE.value) {
            val itemView = inflater.inflate(R.layout.list_item_deck_separator, parent, false)
            UserDecklistAdapter.TitleViewHolder(itemView)
        } else {
            val itemView = inflater.inflate(R.layout.list_item_userdeckcard, parent, false)
            // This empty click handler is replaced when bind sets the row's own click listener.
            itemView.setOnClickListener {}

            UserDecklistAdapter.UserDecklistViewHolder(
                context,
                dataSource,
                object : UserDecklistViewHolder.UserDecklistViewHolderListener {
                    override fun onItemAskToRemove(index: Int) {
                        listener.onItemAskToRemove(index)
                    }

                    override fun onItemRemovePositive() {
                        listener.onItemRemovePositive()
                    }

                    override fun onItemRemoveNegative() {
                        listener.onItemRemoveNegative()
                    }

                    // Refreshes the whole list so every row rebinds and hides its button, then
                    // forwards the index to the adapter's listener.
                    override fun onItemUpdate(index: Int) {
                        notifyDataSetChanged()
                        listener.onItemUpdate(index)
                    }
                },
                itemView
            )
        }
    }

    /**
     * If there is no deck nothing is bound, which matches the item count of zero.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = dataSource?.listAllCards()?.get(position)

        item?.let {
            if (it is String) {
                (holder as UserDecklistAdapter.TitleViewHolder).bind(it)
            } else {
                // Any item that is not a String is cast to a location and card pair, in that
                // order; the card is passed first and its location second.
                val fixedItem = it as Pair<UserDeckCard.CardLocation, UserDeckCard>
                (holder as UserDecklistAdapter.UserDecklistViewHolder).bind(
                    fixedItem.second,
                    fixedItem.first,
                    position,
                    listener
                )
            }
        }
    }

    /**
     * A missing deck or a null list gives an empty list instead of an error.
     */
    override fun getItemCount(): Int {
        return dataSource?.listAllCards()?.size ?: 0
    }

}
