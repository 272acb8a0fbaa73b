/*
 * Loads the valid sets for one format, keeps them sorted by name and narrows them by a
 * case-insensitive name search, posting to LiveData after each step. list must run first, or
 * filter and getSetAtIndex see empty lists.
 */
package br.com.pelrivo.viewModel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import br.com.pelrivo.data.firebase.ValidSets
import br.com.pelrivo.model.firebase.ValidSet
import java.util.Locale

class ValidSetsViewModel(context: Context, format: String) : BaseViewModel(context) {

    private val validSetsData = ValidSets(format)

    private val allSets = mutableListOf<ValidSet>()
    private var filteredSets = listOf<ValidSet>()

    private val setNames = mutableListOf<String>()

    val setsAdded = MutableLiveData<Boolean>()
    val setsFiltered = MutableLiveData<List<String>>()

    /**
     * Reads filteredSets, and getOrNull returns null for any index out of range.
     */
    fun getSetAtIndex(index: Int): ValidSet? {
        return if (filteredSets.size >= index) {
            filteredSets.getOrNull(index)
        } else {
            null
        }
    }

    fun getSets(): List<String> {
        return setNames
    }

    fun list() {
        validSetsData.list {
            allSets.clear()
            allSets.addAll(it.sortedBy { validSet -> validSet.setName.toString() })
            filteredSets = allSets

            setNames.clear()
            // Sorted by the same string as allSets, so each name's position matches its set until
            // a filter applies.
            setNames += it.map { set -> set.setName.toString() }.sorted()
            setsAdded.postValue(true)
        }
    }

    fun filter(expression: String) {
        // A blank expression restores every set, and a set with a null name never matches.
        filteredSets = if (expression.isBlank()) allSets else allSets.filter { it.setName?.lowercase(Locale.getDefault())?.contains(expression.lowercase(Locale.getDefault())) == true }.toMutableList()
        // The names shown are those of filteredSets, so each name's position is its set's index.
        setsFiltered.postValue(filteredSets.map { set -> set.setName.toString() })
    }

}
