/*
 * Loads the top-eight decks for one event, keyed by the event's firebaseID. Loading state, results
 * and a fixed Portuguese error message are reported through LiveData.
 */
package br.com.pelrivo.viewModel

import android.content.Context

import androidx.lifecycle.MutableLiveData

import br.com.pelrivo.data.firebase.Top8Deck
import br.com.pelrivo.model.firebase.Event

class Top8DecksViewModel(context: Context) : BaseViewModel(context) {
    private var decksData = Top8Deck()

    val decks = mutableListOf<br.com.pelrivo.model.firebase.Top8Deck>()

    val decksAdded = MutableLiveData<Boolean>()
    val decksErrorMessage = MutableLiveData<String>()

    val loadingVisibility = MutableLiveData<Boolean>()

    fun loadDecks(event: Event) {
        // Shown before the request and hidden in either callback.
        loadingVisibility.postValue(true)
        decksData.list(event.firebaseID, { results ->
            loadingVisibility.postValue(false)
            // Results are appended to the exposed decks list, and then decksAdded tells observers
            // to read it.
            decks.addAll(results)
            decksAdded.postValue(true)
        },{
            loadingVisibility.postValue(false)
            decksErrorMessage.postValue("Ocorreu um erro na listagem de decks.")
        })
    }
}
