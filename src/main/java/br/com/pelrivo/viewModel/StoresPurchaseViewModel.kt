/*
 * Holds the store list loaded through the data-layer StoresPurchase object and filters it by each
 * entry's store field. Load completion, filter results and errors are published through separate
 * LiveData fields.
 */
package br.com.pelrivo.viewModel

import android.content.Context

import androidx.lifecycle.MutableLiveData

import br.com.pelrivo.data.firebase.StoresPurchase

class StoresPurchaseViewModel(context: Context) : BaseViewModel(context) {

    private var storesPurchaseData = StoresPurchase()

    private var stores = mutableListOf<br.com.pelrivo.model.firebase.StoresPurchase>()
    private var filteredStores = mutableListOf<br.com.pelrivo.model.firebase.StoresPurchase>()

    val storesAdded = MutableLiveData<Boolean>()
    val storesFiltered = MutableLiveData<MutableList<br.com.pelrivo.model.firebase.StoresPurchase>>()
    val storesAPIError = MutableLiveData<Boolean>()

    fun list() {
        storesPurchaseData.list({
            // Each success replaces the whole list rather than merging into it.
            stores = it.toMutableList()
            storesAdded.postValue(true)
        },{
            storesAPIError.postValue(true)
        })
    }

    fun getStores(): List<br.com.pelrivo.model.firebase.StoresPurchase> = stores

    /**
     * Keeps entries whose store field contains expression, ignoring case, so an empty expression
     * matches all of them. The same filteredStores instance is posted every time, so observers
     * share one list whose contents change.
     */
    fun filter(expression: String) {
        filteredStores.clear()
        filteredStores.addAll(stores.filterNot {
            !(it.store).contains(expression, true)
        })
        storesFiltered.postValue(filteredStores)
    }
}
