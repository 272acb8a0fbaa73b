/*
 * Shows a multi-choice dialog for filtering decks by format. The caller sets selectedItems to
 * format names before showing it. onCreateDialog builds the choices from the formats array without
 * its first entry, pre-checks the matching names, and tracks the checked positions in a list. The
 * positive button passes that list, with the choices, to the host's FilterDecksDialogListener.
 */
package br.com.pelrivo.view.fragments

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import br.com.pelrivo.R

class FilterDecksDialogFragment : DialogFragment() {

    private lateinit var listener: FilterDecksDialogListener
    private lateinit var choices: Array<String>

    /**
     * Holds format names, matched exactly against the entries of the formats array.
     */
    var selectedItems: ArrayList<String> = arrayListOf()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The host activity must implement the listener, or attaching fails.
            listener = context as FilterDecksDialogListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement FilterDecksDialogListener")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity(), R.style.AlertDialogTheme)
        choices = getChoices()
        val actualSelectionList = getActualSelectionList()
        return builder
                .setTitle(getString(R.string.filter_by))
                .setMultiChoiceItems(choices, getSelectedChoices()) { _, which, isChecked ->
                    if (isChecked) {
                        // which is a position in choices, the same scale as the positions from
                        // getActualSelectionList.
                        actualSelectionList.add(which)
                    } else if (actualSelectionList.contains(which)) {
                        // Boxing makes this remove the value which, not the entry at that index.
                        actualSelectionList.remove(Integer.valueOf(which))
                    }
                }
                .setPositiveButton(getString(R.string.filter_button)) { _, _ ->
                    listener.onDialogFilterPositiveClick(choices, actualSelectionList)
                }
                .setNegativeButton(getString(R.string.close_button_message)) { _, _ ->
                    listener.onDialogFilterNegativeClick()
                }
                .create()
    }

    // The first format is left out of the choices, so positions shift down by one.
    private fun getActualSelectionList(): ArrayList<Int> {
        var index = 0
        val list = arrayListOf<Int>()
        resources.getStringArray(R.array.formats).forEach {
            if (selectedItems.contains(it)) {
                // For example, with formats [A, B, C] and C selected, C sits at 2 in formats and
                // at 1 in choices.
                list.add(index - 1)
            }
            index++
        }

        return list
    }

    private fun getChoices() = resources.getStringArray(R.array.formats).toMutableList().apply {
        removeAt(0)
    }.toTypedArray()

    private fun getSelectedChoices(): BooleanArray {
        val list = arrayListOf<Boolean>()
        resources.getStringArray(R.array.formats).toMutableList().apply {
            removeAt(0)
        }.forEach {
            // Gives one flag per choice, in the same order as getChoices.
            list.add(selectedItems.contains(it))
        }
        return list.toBooleanArray()
    }

    interface FilterDecksDialogListener {
        fun onDialogFilterPositiveClick(choices: Array<String>, selectedItems: ArrayList<Int>)
        /**
         * Default no-op, so hosts only need to handle the positive click.
         */
        fun onDialogFilterNegativeClick() {}
    }
}
