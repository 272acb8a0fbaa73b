/*
 * Loads the banned cards for one format and serves them to the view as formatted names. list fills
 * cards sorted by name and signals cardsAdded. filter fills filteredCards and signals
 * cardsFiltered, after which the view reads getFilteredCards. getCard switches between the two
 * lists, so positions must come from the list currently shown.
 */
package br.com.pelrivo.viewModel

import android.content.Context

import androidx.lifecycle.MutableLiveData

import br.com.pelrivo.data.firebase.BannedCards
import br.com.pelrivo.model.firebase.BannedCard

class BannedCardsViewModel(context: Context, format: String): BaseViewModel(context) {

    private val bannedCardsData = BannedCards(format)

    private var cards: MutableList<BannedCard> = mutableListOf()
    private var filteredCards: MutableList<BannedCard> = mutableListOf()

    val cardsAdded: MutableLiveData<Boolean> = MutableLiveData()
    val cardsFiltered: MutableLiveData<Boolean> = MutableLiveData()

    fun getCards(): List<String> {
        val listOfCards = mutableListOf<String>()
        cards.forEach {
            listOfCards.add(it.getFormattedName())
        }
        return listOfCards
    }

    fun getFilteredCards(): List<String> {
        val listOfCards = mutableListOf<String>()
        filteredCards.forEach {
            listOfCards.add(it.getFormattedName())
        }
        return listOfCards
    }

    /**
     * Uses the filtered list whenever it holds anything; a filter that matches nothing leaves it
     * empty, so positions then index the full list.
     */
    fun getCard(position: Int): BannedCard {
        if (filteredCards.size > 0) {
            return filteredCards[position]
        }
        return cards[position]
    }

    fun list() {
        bannedCardsData.list { listOfCards ->
            cards.clear()
            // Sorting here keeps getCards and getFilteredCards in name order, since filtering
            // preserves that order.
            cards.addAll(listOfCards.sortedBy { it.name })
            cardsAdded.postValue(true)
        }
    }

    fun filter(expression: String) {
        filteredCards.clear()

        val filtered =
            cards.filter { card -> (card.name.contains(expression, ignoreCase = true)) }

        filteredCards.addAll(filtered)

        cardsFiltered.postValue(true)
    }

    /**
     * True if at least one loaded card is marked as banned only in Commander.
     */
    fun hasBannedCommanderInList(): Boolean {
        val listOfBannedCommander = cards.filter { card -> (card.isBannedCommanderOnly) }
        return listOfBannedCommander.size > 0
    }
}
