/*
 * Loads patrons from the Patreon data object, sorts them by name and posts them to patreons; on
 * failure it posts a fixed message to errorMessage and leaves patreons unchanged.
 */
package br.com.pelrivo.viewModel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import br.com.pelrivo.data.firebase.Patreon

class PatreonsViewModel(context: Context) : BaseViewModel(context) {
    private var patreonsData: Patreon = Patreon()

    val patreons = MutableLiveData<List<br.com.pelrivo.model.firebase.Patreon>?>()

    val errorMessage = MutableLiveData<String>()

    fun loadData() {
        patreonsData.list(
            { patreons.postValue(it.sortedBy { it.name }) },
            { errorMessage.postValue("Ocorreu um erro na listagem de patreons.") }
        )
    }
}
