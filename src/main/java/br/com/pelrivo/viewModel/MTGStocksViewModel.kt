/*
 * Fetches a card-price snapshot through MTGStocksAPI, caches it and reports the outcome through
 * LiveData. It then serves cached card lists, normal or foil, from that snapshot. getNormalCards,
 * getFoilCards and filter read whatever snapshot is cached when they are called, so they give real
 * data only after a successful load. filter narrows one of those lists by name and posts the
 * matches to resultSearch.
 */
package br.com.pelrivo.viewModel

import android.content.Context

import androidx.lifecycle.MutableLiveData

import br.com.pelrivo.data.rest.MTGStocksAPI
import br.com.pelrivo.model.rest.MTGStockCard
import br.com.pelrivo.model.rest.MTGStocks

class MTGStocksViewModel(context: Context): BaseViewModel(context) {

    private var api = MTGStocksAPI()
    /**
     * Replaced only in load's first callback; until then it is a default-constructed MTGStocks.
     */
    private var mtgStocks: MTGStocks = MTGStocks()

    val result = MutableLiveData<MTGStocks>()
    /**
     * This and apiEmptyResponse are only ever posted true, never reset, so each acts as a one-shot
     * signal.
     */
    val apiError =  MutableLiveData<Boolean>()
    val apiEmptyResponse =  MutableLiveData<Boolean>()
    val resultSearch = MutableLiveData<List<MTGStockCard>>()

    enum class MTGStocksOrder {
        UP, DOWN
    }

    fun load(){
        api.getStocks(
            {
                // Cache the snapshot before posting so observers reacting to result can already
                // call the getters.
                mtgStocks = it
                result.postValue(it)
            },
            {
                apiEmptyResponse.postValue(true)
            },
            {
                apiError.postValue(true)
            }
        )
    }

    fun getNormalCards(order: MTGStocksOrder): List<MTGStockCard> {
        if (mtgStocks.average?.normal != null) {
            return if(order == MTGStocksOrder.DOWN){
                // Only entries with interestType "day" are kept; DOWN sorts ascending, so
                // percentages 5, -3, 10 come out as -3, 5, 10.
                mtgStocks.average?.normal?.filter { it.interestType == "day" }?.sortedBy { it.percentage } ?: mutableListOf()
            }else{
                mtgStocks.average?.normal?.filter { it.interestType == "day" }?.sortedByDescending { it.percentage } ?: mutableListOf()
            }
        }
        return emptyList()
    }

    fun getFoilCards(order: MTGStocksOrder): List<MTGStockCard> {
        if (mtgStocks.average?.foil != null) {
            return if(order == MTGStocksOrder.DOWN){
                mtgStocks.average?.foil?.filter { it.interestType == "day" }?.sortedBy { it.percentage } ?: mutableListOf()
            }else{
                mtgStocks.average?.foil?.filter { it.interestType == "day" }?.sortedByDescending { it.percentage } ?: mutableListOf()
            }
        }
        return emptyList()
    }

    /**
     * Matching is a case-insensitive substring test, so "bolt" matches "Lightning Bolt" and an
     * empty cardName keeps every card.
     */
    fun filter(cardName: String, isFoil: Boolean, order: MTGStocksOrder){
        var result: MutableList<MTGStockCard>

        if(isFoil){
            result = getFoilCards(order).filter {
                it.cardName.contains(cardName, true)
            }.toMutableList()
        }else{
            result = getNormalCards(order).filter {
                it.cardName.contains(cardName, true)
            }.toMutableList()
        }

        // Both branches post, so a search with no matches still replaces earlier results with an
        // empty list.
        if(result.size > 0){
            resultSearch.postValue(result)
        }else{
            resultSearch.postValue(mutableListOf())
        }
    }

}
