/*
 * Caches most-played cards from TopCards: load() replaces the cache and posts loadSuccess, or
 * posts loadAPIError on failure, and getCards filters that cache by format.
 */
package br.com.pelrivo.viewModel

import android.content.Context

import androidx.lifecycle.MutableLiveData

import br.com.pelrivo.data.firebase.TopCards
import br.com.pelrivo.model.firebase.MostPlayedCard

class TopCardsViewModel(context: Context) : BaseViewModel(context)
{
    private val topCardsData = TopCards()
    private val cards = ArrayList<MostPlayedCard>()
    val loadSuccess = MutableLiveData<Boolean>()
    val loadAPIError = MutableLiveData<Boolean>()

    fun getCards(format: String): List<MostPlayedCard>
    {
        // Filtering keeps the stored order and reversed then flips it, so the last stored match
        // comes first; before any successful load the result is empty.
        return cards.filter { it.format.equals(format) }.reversed().toMutableList()
    }

    fun load()
    {
        topCardsData.list(
            {
                cards.clear()
                cards.addAll(it)
                loadSuccess.postValue(true)
            },
            { loadAPIError.postValue(true) })
    }
}
