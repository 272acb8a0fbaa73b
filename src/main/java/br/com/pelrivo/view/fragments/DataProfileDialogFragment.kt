/*
 * Shows a dialog for editing a profile name and an ID, then passes the trimmed text back to the
 * hosting activity. onAttach requires the host to implement the nested listener. The public actual
 * values prefill both fields when the dialog is built, and Save reports what the user typed. Close
 * goes to a callback that does nothing by default.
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

class DataProfileDialogFragment : DialogFragment() {

    private lateinit var listener: DataProfileDialogListener

    /**
     * Callers set these before showing the dialog. With the defaults, both fields open blank.
     */
    var actualName = ""
    var actualArenaID = ""

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the DataProfileDialogListener so we can send events to the host
            listener = context as DataProfileDialogListener
        } catch (e: ClassCastException) {
            // The context doesn't implement the interface, throw exception
            throw ClassCastException(("$context must implement DataProfileDialogListener"))
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val builder = AlertDialog.Builder(requireActivity(), R.style.AlertDialogTheme)
        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.dialog_data_profile, null)

        // Recuperar nomes inseridos
        val userNameEditText = view.findViewById<EditText>(R.id.username_editText)
        val arenaIDEditText = view.findViewById<EditText>(R.id.arena_id_editText)

        userNameEditText.setText(actualName, TextView.BufferType.EDITABLE)
        arenaIDEditText.setText(actualArenaID, TextView.BufferType.EDITABLE)

        builder.setView(view)
            .setTitle(getString(R.string.dialog_dataprofile_title))
            .setPositiveButton(getString(R.string.save_button_message)){ _, _ ->
                val mName = userNameEditText.text.trim().toString()
                // Both values are trimmed before being reported, so input like "  abc " arrives as
                // "abc", and input made only of spaces arrives empty.
                listener.onDialogPositiveClick(mName, arenaIDEditText.text.trim().toString())
            }
            .setNegativeButton(getString(R.string.close_button_message)){ _, _ ->
                listener.onDialogNegativeClick()
            }

        return builder.create()
    }

    interface DataProfileDialogListener{
        fun onDialogPositiveClick(name: String, arenaID: String)
        /**
         * The default body is empty, so hosts only have to implement the positive callback, and
         * Close is a no-op unless they override it.
         */
        fun onDialogNegativeClick(){

        }
    }
}
