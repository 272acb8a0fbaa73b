/*
 * Shows a dialog for renaming a deck and reports the trimmed name to the hosting activity.
 * onAttach requires the host to implement the nested listener. The public actualName prefills the
 * field when the dialog is built. Save sends the edited name, and Close calls the negative
 * callback.
 */
package br.com.pelrivo.view.fragments

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import br.com.pelrivo.R

class DeckUpdateFragment : DialogFragment() {

    private lateinit var listener: DeckUpdateFragmentListener

    /**
     * Callers set this before showing the dialog. It is read only in onCreateDialog.
     */
    var actualName = ""

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the DeckUpdateFragmentListener so we can send events to the host
            listener = context as DeckUpdateFragmentListener
        } catch (e: ClassCastException) {
            // The context doesn't implement the interface, throw exception
            throw ClassCastException(("$context must implement DeckInfoFragmentListener"))
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val builder = AlertDialog.Builder(requireActivity(), R.style.AlertDialogTheme)
        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.dialog_deck_update, null)

        // Recuperar nomes inseridos
        val deckNameEditText = view.findViewById<EditText>(R.id.deckNameEditText)

        // Prefills the field with the existing name, so saving without edits reports that name
        // back, trimmed.
        deckNameEditText.setText(actualName, TextView.BufferType.EDITABLE)


        builder.setView(view)
            .setCustomTitle(inflater.inflate(R.layout.dialog_update_deck_title, null))
            .setPositiveButton(getString(R.string.save_button_message)){ _, _ ->
                val mName = deckNameEditText.text.trim().toString()

                // The name is trimmed but otherwise unchecked, so a blank field is reported as an
                // empty string.
                listener.onDialogDeckUpdatePositiveClick(mName)
            }
            .setNegativeButton(getString(R.string.close_button_message)){ _, _ ->
                listener.onDialogDeckUpdateNegativeClick()
            }

        return builder.create()
    }

    interface DeckUpdateFragmentListener{
        fun onDialogDeckUpdatePositiveClick(name: String)
        fun onDialogDeckUpdateNegativeClick()
    }
}
