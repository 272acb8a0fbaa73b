/*
 * Keeps only partners that have membership set and offers a case-insensitive search over them.
 * list() fills the cache and posts partnersAdded, and filter() posts the matching partners
 * themselves through partnersFiltered.
 */
package br.com.pelrivo.viewModel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import br.com.pelrivo.data.firebase.Partner

class PartnersViewModel(context: Context) : BaseViewModel(context) {
    private var partnerData: Partner = Partner()

    private var partners = mutableListOf<br.com.pelrivo.model.firebase.Partner>()
    private var filteredPartners = mutableListOf<br.com.pelrivo.model.firebase.Partner>()

    fun getPartners(): List<br.com.pelrivo.model.firebase.Partner> {
        return partners
    }

    /**
     * Indexes the unfiltered membership list, not filteredPartners.
     */
    fun getPartner(position: Int): br.com.pelrivo.model.firebase.Partner {
        return partners[position]
    }

    val partnersAdded = MutableLiveData<Boolean>()
    val partnersFiltered = MutableLiveData<List<br.com.pelrivo.model.firebase.Partner>>()
    val partnersAPIError = MutableLiveData<Boolean>()

    fun list() {
        partnerData.list(
            {
                // Only partners with membership true are kept, in the order the data layer
                // returned them.
                partners = it.filter { item -> item.membership }.toMutableList()

                partnersAdded.postValue(true)
            },
            {
                partnersAPIError.postValue(true)
            }
        )
    }

    fun filter(expression: String) {
        // The same list instance is cleared, refilled and posted on each call, so an earlier
        // observed value changes with it; an empty expression matches every partner.
        filteredPartners.clear()

        val result = partners.filter { it.name.contains(expression, true) || it.description.contains(expression, true) }

        filteredPartners.addAll(result)

        partnersFiltered.postValue(filteredPartners)
    }
}
