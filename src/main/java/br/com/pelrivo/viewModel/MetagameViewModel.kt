/*
 * Loads metagame decks from Metagame into a local list and signals success or failure through
 * LiveData. getDecks then picks decks of one format from that list, so it returns nothing until a
 * load succeeds.
 */
package br.com.pelrivo.viewModel

import android.content.Context

import androidx.lifecycle.MutableLiveData

import br.com.pelrivo.data.firebase.Metagame
import br.com.pelrivo.model.firebase.MetagameDeck

class MetagameViewModel(context: Context): BaseViewModel(context) {
    private var metagameData = Metagame()
    private var decks: MutableList<MetagameDeck> = mutableListOf()

    val loadSuccess = MutableLiveData<Boolean>()
    val loadAPIError =  MutableLiveData<Boolean>()


    fun getDecks(format: String): MutableList<MetagameDeck> {
        // Format comparison ignores case and decks with a null format never match; reversed puts
        // later-loaded decks first.
        return decks.filter { it.format?.toLowerCase().equals(format.toLowerCase()) }.reversed().toMutableList()
    }

    fun load() {
        // The success callback clears before adding, so repeated loads replace the list instead of
        // duplicating it.
        metagameData.list(
            callback = {
                decks.clear()
                decks.addAll(it)
                loadSuccess.postValue(true)
            },
            error = {
                loadAPIError.postValue(true)
            }
        )
    }
}
