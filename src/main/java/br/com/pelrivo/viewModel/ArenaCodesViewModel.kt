/*
 * Loads arena codes from the data source and lets the screen search them. A list call replaces the
 * codes and signals codesAdded, or signals codesAPIError if loading fails. filter searches only
 * what the last successful load kept.
 */
package br.com.pelrivo.viewModel

import android.content.Context

import androidx.lifecycle.MutableLiveData

import br.com.pelrivo.model.firebase.ArenaCode

class ArenaCodesViewModel(context: Context): BaseViewModel(context) {

    private val arenaCodeData = br.com.pelrivo.data.firebase.ArenaCode()

    var codes: MutableList<ArenaCode> = mutableListOf()
        private set
    private var filteredCodes = mutableListOf<ArenaCode>()

    val codesAdded: MutableLiveData<Boolean> = MutableLiveData()
    val codesFiltered: MutableLiveData<List<ArenaCode>> = MutableLiveData()
    val codesAPIError: MutableLiveData<Boolean> = MutableLiveData()

    fun getCode(position: Int): ArenaCode {
        // Indexes the full list, not the filtered one.
        return codes[position]
    }

    fun list() {
        arenaCodeData.list({ listOfCodes ->
            codes.clear()
            // Replaces the list rather than appending, so repeated loads do not duplicate codes.
            codes =  listOfCodes.toMutableList()
            codesAdded.postValue(true)
        }, {
            codesAPIError.postValue(true)
        })
    }

    fun filter(expression: String) {
        filteredCodes.clear()

        // Matches anywhere in the code or the description, ignoring case.
        val filtered = codes.filter { code -> (code.code.contains(expression, ignoreCase = true) || code.description.contains(expression, ignoreCase = true) ) }

        filteredCodes.addAll(filtered)

        codesFiltered.postValue(filteredCodes)
    }
}
