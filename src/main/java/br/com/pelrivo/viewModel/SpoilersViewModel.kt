/*
 * Loads spoiler data, keeps the first spoiler returned, and derives the visible card list, a name
 * search and a title from it. load() must succeed before the other methods have anything to work
 * with. Until then getCards returns null, searchCards posts nothing and getSpoilerTitle returns an
 * empty string.
 */
package br.com.pelrivo.viewModel

import android.content.Context

import androidx.lifecycle.MutableLiveData

import br.com.pelrivo.data.firebase.Spoiler
import br.com.pelrivo.model.firebase.SpoilerCard
import br.com.pelrivo.model.rest.Card

class SpoilersViewModel(context: Context) : BaseViewModel(context) {

    private var spoilersData = Spoiler()

    private var spoiler: br.com.pelrivo.model.firebase.Spoiler? = null
    val spoilerAdded = MutableLiveData<Boolean>()
    val spoilerAPIError = MutableLiveData<Boolean>()

    val resultSearch = MutableLiveData<List<SpoilerCard>>()

    fun getCards(): List<SpoilerCard>? {
        // Only cards whose visible is exactly false are dropped, so cards with null visibility
        // stay in. The map's value order is reversed for display.
        return spoiler?.cards?.values?.filterNot {
            it.visible == false
        }?.reversed()
    }

    fun searchCards(cardName: String) {
        spoiler?.cards?.let { cardsMap ->
            val cards = cardsMap.values.filterNot {
                it.visible == false
            }.reversed().toMutableList()
            val search = cards.filterNot { card ->
                !card.name.contains(cardName, true)
            }
            // Matching is a case-insensitive substring test. When nothing matches, an empty list
            // is still posted so observers can clear earlier results.
            if (search.size > 0) {
                resultSearch.postValue(search.toMutableList())
            } else {
                resultSearch.postValue(mutableListOf())
            }
        }
    }

    fun getSpoilerTitle(): String {
        // With editionName "X", 120 cards revealed and 250 in total, the result is "X - 120/250".
        return spoiler?.let {
            "${it.editionName} - ${it.quantityCardsRevealed}/${it.quantityCards}"
        } ?: ""
    }

    fun load() {
        spoilersData.list({
            if (it.isNotEmpty()) {
                spoiler = it.first()
            }
            spoilerAdded.postValue(true)
        },{
            spoilerAPIError.postValue(true)
        })
    }

    /**
     * Converts REST cards into SpoilerCard entries marked visible, using the id as a string. A
     * null input gives an empty list.
     */
    fun parseList(cards: List<Card>?): MutableList<SpoilerCard> {
        val list = mutableListOf<SpoilerCard>()
        cards?.forEach { card ->
            list.add(SpoilerCard(card.id.toString(), card.name, true, card.getImageUrl()))
        }
        return list
    }
}
