/*
 * Fetches formats via FormatData, stores them sorted by order and reports success or failure
 * through two LiveData flags; getFormat only works after a successful list.
 */
package br.com.pelrivo.viewModel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import br.com.pelrivo.data.firebase.Format as FormatData
import br.com.pelrivo.model.firebase.Format

class FormatsViewModel(
    context: Context
) : BaseViewModel(context) {
    private var formatData: FormatData = FormatData()
    private var mutableFormats: MutableList<Format> = mutableListOf()

    val formatsAdded: MutableLiveData<Boolean> = MutableLiveData()
    val formatsAPIError: MutableLiveData<Boolean> = MutableLiveData()

    val formats: List<Format>
        get() = mutableFormats

    fun list() {
        formatData.list({
            mutableFormats.clear()

            // Sorts ascending into a new list; orders 3, 1, 2 become 1, 2, 3.
            mutableFormats = it.sortedBy { format -> format.order }.toMutableList()

            formatsAdded.postValue(true)
        }, {
            formatsAPIError.postValue(true)
        })
    }

    /**
     * Throws IndexOutOfBoundsException outside the loaded range, including before any load.
     */
    fun getFormat(position: Int): Format {
        return formats[position]
    }
}
