/*
 * Shows a dialog that collects a deck name and a format chosen from the formats array, then
 * reports both to the hosting activity. onAttach requires the host to implement the nested
 * listener. The spinner and the lookup of its initial position both use the same array resource,
 * so positions match entries. Save reports the trimmed name and the selected format text, and
 * Close calls the negative callback.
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

class DeckInfoFragment : DialogFragment() {

    private lateinit var listener: DeckInfoFragmentListener

    /**
     * These are private and nothing here assigns them, so the dialog always opens with these
     * initial values.
     */
    private var actualName = ""
    private var actualFormat = ""

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the DeckInfoFragmentListener so we can send events to the host
            listener = context as DeckInfoFragmentListener
        } catch (e: ClassCastException) {
            // The context doesn't implement the interface, throw exception
            throw ClassCastException(("$context must implement DeckInfoFragmentListener"))
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val builder = AlertDialog.Builder(requireActivity(), R.style.AlertDialogTheme)
        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.dialog_deck_info, null)

        // Recuperar nomes inseridos
        val deckNameEditText = view.findViewById<EditText>(R.id.deckNameEditText)
        val formatSpinner = view.findViewById<Spinner>(R.id.deckFormatSpinner)

        deckNameEditText.setText(actualName, TextView.BufferType.EDITABLE)
        // Reads the same resource the adapter is built from, so an index found in this array is
        // also the matching spinner position.
        val formatsStringArray = resources.getStringArray(R.array.formats)
        // If the context is null, the let block is skipped and the spinner gets no adapter. During
        // onCreateDialog the fragment is attached, so an adapter is created.
        formatSpinner.adapter = context?.let {
            ArrayAdapter.createFromResource(
                it,
                R.array.formats,
                R.layout.spinner_item
            )
        }
        // indexOf returns -1 when actualFormat matches no entry in the array.
        val spinnerPosition = formatsStringArray.indexOf(actualFormat)
        formatSpinner.setSelection(spinnerPosition)

        builder.setView(view)
            .setCustomTitle(inflater.inflate(R.layout.dialog_custom_title, null))
            .setPositiveButton(getString(R.string.save_button_message)){ _, _ ->
                val mName = deckNameEditText.text.trim().toString()
                // Reports the entry's display text, which is the string from the formats array.
                val mFormat = formatSpinner.selectedItem.toString()

                listener.onDialogDeckInfoPositiveClick(mName, mFormat)
            }
            .setNegativeButton(getString(R.string.close_button_message)){ _, _ ->
                listener.onDialogDeckInfoNegativeClick()
            }

        return builder.create()
    }

    interface DeckInfoFragmentListener{
        fun onDialogDeckInfoPositiveClick(name: String, format: String)
        fun onDialogDeckInfoNegativeClick()
    }
}
