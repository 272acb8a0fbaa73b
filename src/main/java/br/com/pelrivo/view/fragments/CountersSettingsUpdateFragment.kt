/*
 * Shows a dialog for editing the starting life total and the number of players, then hands the
 * chosen values back to the hosting activity. The host must implement the nested listener
 * interface, because onAttach casts the context to it and throws otherwise. Callers can set the
 * two public current values before the dialog is shown, since onCreateDialog reads them to prefill
 * the text field and the spinner. Save parses the field, reads the spinner and calls the positive
 * callback, while Close calls the negative callback.
 */
package br.com.pelrivo.view.fragments

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import br.com.pelrivo.R

class CountersSettingsUpdateFragment : DialogFragment() {

    /**
     * Assigned in onAttach, which runs before onCreateDialog, so the button handlers can use it.
     */
    private lateinit var listener: CountersSettingsUpdateFragmentListener

    /**
     * These values are read only while the dialog is being built, so changing them after it is
     * shown does not update the views.
     */
    var currentInitialLifeCounter: Int = 40
    var currentQuantityPlayers: Int = 2

    private lateinit var initialLifeCounterEditText: EditText
    private lateinit var quantityPlayersSpinner: Spinner

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the CountersSettingsUpdateFragmentListener so we can send events to the host
            listener = context as CountersSettingsUpdateFragmentListener
        } catch (e: ClassCastException) {
            // The context doesn't implement the interface, throw exception
            throw ClassCastException(("$context must implement CountersSettingsUpdateFragmentListener"))
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val builder = AlertDialog.Builder(requireActivity(), R.style.AlertDialogTheme)
        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.dialog_counters_settings, null)

        initialLifeCounterEditText = view.findViewById(R.id.initialLifeCounterEditText)
        quantityPlayersSpinner = view.findViewById(R.id.quantityPlayersSpinner)

        // Prefills the field so that saving without edits reports the current value again.
        initialLifeCounterEditText.setText(currentInitialLifeCounter.toString(), TextView.BufferType.EDITABLE)

        configureSpinner(quantityPlayersSpinner)

        builder.setView(view)
            .setCustomTitle(inflater.inflate(R.layout.dialog_counter_settings_title, null))
            .setPositiveButton(getString(R.string.save_button_message)){ _, _ ->

                // If the text is empty or anything other than a number, fall back to 40
                val newInitialLifeCounter = initialLifeCounterEditText.text.toString().toIntOrNull() ?: 40
                // The spinner's selected text is converted with toInt, so every quantity_players
                // entry has to be an integer string or saving throws NumberFormatException.
                listener.onDialogCountersSettingsUpdatePositiveClick(newInitialLifeCounter, quantityPlayersSpinner.selectedItem.toString().toInt())
            }
            .setNegativeButton(getString(R.string.close_button_message)){ _, _ ->
                listener.onDialogCountersSettingsUpdateNegativeClick()
            }

        return builder.create()
    }

    /**
     * Calls requireContext, so it has to run while the fragment is attached, as it does from
     * onCreateDialog.
     */
    private fun configureSpinner(spinner: Spinner){
        ArrayAdapter.createFromResource(
            requireContext(),
            R.array.quantity_players,
            R.layout.spinner_item
        ).also { adapter ->
            adapter.setDropDownViewResource(R.layout.spinner_item)
            spinner.adapter = adapter

            // Turns a player count into a list position by subtracting 2, so 2 maps to position 0
            // and 4 maps to position 2. This lines up with the spinner only when the array lists
            // counts in steps of one, starting at 2.
            spinner.setSelection(currentQuantityPlayers - 2)
        }
    }

    interface CountersSettingsUpdateFragmentListener{
        fun onDialogCountersSettingsUpdatePositiveClick(initialLifeCounter: Int, quantityPlayers: Int)
        fun onDialogCountersSettingsUpdateNegativeClick()
    }
}
