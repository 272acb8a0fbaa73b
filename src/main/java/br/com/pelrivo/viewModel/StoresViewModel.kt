/*
 * Holds the store list loaded through the data-layer Store object and filters it by name. Load
 * completion, filter results and errors are published through separate LiveData fields.
 */
package br.com.pelrivo.viewModel

import android.content.Context

import androidx.lifecycle.MutableLiveData

import br.com.pelrivo.data.firebase.Store

class StoresViewModel(context: Context) : BaseViewModel(context) {

    private var storeData = Store()

    private var stores = mutableListOf<br.com.pelrivo.model.firebase.Store>()
    private var filteredStores = mutableListOf<br.com.pelrivo.model.firebase.Store>()

    val storesAdded = MutableLiveData<Boolean>()
    val storesFiltered = MutableLiveData<MutableList<br.com.pelrivo.model.firebase.Store>>()
    val storesAPIError = MutableLiveData<Boolean>()

    fun list() {
        storeData.list({
            // Each success replaces the whole list.
            stores = it.toMutableList()
            storesAdded.postValue(true)
        },{
            storesAPIError.postValue(true)
        })
    }

    fun getStores(): List<br.com.pelrivo.model.firebase.Store> = stores

    /**
     * Keeps stores whose name contains expression, ignoring case; an empty expression keeps all of
     * them. The same filteredStores instance is reposted on every call.
     */
    fun filter(expression: String) {
        filteredStores.clear()
        filteredStores.addAll(stores.filterNot {
            !(it.name).contains(expression, true)
        })
        storesFiltered.postValue(filteredStores)
    }
}
