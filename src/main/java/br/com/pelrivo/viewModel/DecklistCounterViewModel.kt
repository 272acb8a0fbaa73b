/*
 * Keeps a running list of entered quantities for counting a decklist, giving their sum and a
 * display form of each entry.
 */
package br.com.pelrivo.viewModel

import android.content.Context

class DecklistCounterViewModel(context: Context): BaseViewModel(context) {

    private val quantities = mutableListOf<Int>()

    /**
     * Each entry after the first gets a plus prefix; for example, [4, 20, 36] gives " 4", " + 20"
     * and " + 36".
     */
    fun getQuantities(): List<String> {
        val resultList = mutableListOf<String>()
        quantities.forEachIndexed { index, item ->
            if (index == 0) {
                resultList.add(" $item")
            } else {
                resultList.add(" + $item")
            }
        }
        return resultList
    }

    fun addQuantity(quantity: Int) {
        quantities.add(quantity)
    }

    fun getSum(): Int {
        return quantities.sum()
    }

    fun removeLast() {
        // Does nothing on an empty list.
        if (quantities.isNotEmpty()) {
            quantities.removeAt(quantities.size - 1)
        }
    }

    fun resetData() {
        quantities.clear()
    }
}
