/*
 * Fetches previews through the data-layer Preview object, keeps only the first result, and reports
 * success or failure through two LiveData flags.
 */
package br.com.pelrivo.viewModel

import android.content.Context

import androidx.lifecycle.MutableLiveData

import br.com.pelrivo.data.firebase.Preview

class PreviewViewModel(context: Context) : BaseViewModel(context) {

    private var previewsData = Preview()

    private var preview: br.com.pelrivo.model.firebase.Preview? = null
    val previewAdded = MutableLiveData<Boolean>()
    val previewAPIError = MutableLiveData<Boolean>()

    fun load() {
        previewsData.list({
            if (it.isNotEmpty()) {
                preview = it.first()
            }
            // Posted even when the result is empty. In that case getPreview keeps its previous
            // value, which is null before any successful load.
            previewAdded.postValue(true)
        },{
            previewAPIError.postValue(true)
        })
    }

    fun getPreview(): br.com.pelrivo.model.firebase.Preview? = preview
}
