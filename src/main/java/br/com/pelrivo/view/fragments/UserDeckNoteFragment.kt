/*
 * Shows a dialog for adding a new deck note or editing an existing one, and reports the result to
 * the hosting activity through a listener. The caller sets userDeckNote and index before showing
 * it. A null userDeckNote means add mode; otherwise the fields are prefilled and the title
 * switches to the edit text. Both values are restored from saved state at the start of
 * onCreateDialog, so a recreated dialog keeps its mode. Save calls back only when both trimmed
 * fields are non-empty.
 */
package br.com.pelrivo.view.fragments

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import br.com.pelrivo.R
import br.com.pelrivo.model.firebase.UserDeckNote
import br.com.pelrivo.utils.DialogUtils

class UserDeckNoteFragment: DialogFragment() {

    /**
     * Contract the host activity must fulfil, with one save and one cancel callback for each of
     * the add and edit modes.
     */
    interface UserDeckNoteFragmentListener {

        fun addNewNote(title: String, note: String)
        fun addNewNoteCancel()
        fun updateNote(index: Int, userDeckNote: UserDeckNote)
        fun updateNoteCancel()

    }

    /**
     * When non-null, the dialog is in edit mode and this object is changed in place on save before
     * it is handed to updateNote.
     */
    var userDeckNote: UserDeckNote? = null
    var index: Int? = null

    private lateinit var listener: UserDeckNoteFragmentListener

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The host context must implement the listener; otherwise attaching fails with a
            // ClassCastException that names the context.
            listener = context as UserDeckNoteFragmentListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement UserDeckNoteFragmentListener")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Kept so that a dialog recreated with its activity still edits the same note.
        outState.putParcelable("userDeckNote", userDeckNote)
        outState.putSerializable("index", index)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Restores before the fields are filled, so the prefill and title checks below see the
        // saved note.
        savedInstanceState?.let {
            userDeckNote = it.getParcelable("userDeckNote")
            index = it.getSerializable("index") as Int?
        }

        val builder = AlertDialog.Builder(requireActivity(), R.style.AlertDialogTheme)
        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.dialog_new_note, null)

        val titleEditText = view.findViewById<EditText>(R.id.titleEditText)
        val noteEditText = view.findViewById<EditText>(R.id.noteEditText)

        if (userDeckNote != null){
            titleEditText.setText(userDeckNote?.title, TextView.BufferType.EDITABLE)
            noteEditText.setText(userDeckNote?.note, TextView.BufferType.EDITABLE)
        }

        // Alterar a view do titulo

        val titleView = inflater.inflate(R.layout.dialog_new_note_title, null)
        // Only edit mode replaces the title text; add mode keeps whatever text the layout defines.
        if (userDeckNote != null) {
            titleView.findViewById<TextView>(R.id.new_note_title).setText(R.string.edit_note)
        }

        builder.setView(view)
            .setCustomTitle(titleView)
            .setPositiveButton(getString(R.string.save_button_message),
                DialogInterface.OnClickListener { _, _ ->

                    val title = titleEditText.text.toString().trim()
                    val note = noteEditText.text.toString().trim()

                    // Both values are trimmed, so a field holding only spaces counts as empty; the
                    // error dialog is shown and no listener method is called.
                    if (!(title.isNullOrEmpty() ) && !(note.isNullOrEmpty())) {
                        if (userDeckNote == null) {
                            listener.addNewNote(title, note)
                        } else {
                            userDeckNote?.let {
                                it.title = title
                                it.note = note
                                // A missing index falls back to 0, so the update targets the first
                                // position.
                                listener.updateNote(index?:0, it)
                            }
                        }
                    } else {
                        context?.let {
                            DialogUtils.showOkDialog(it, getString(R.string.deck_notes_empty), getString(
                                R.string.title_ops))
                        }
                    }
                })
            .setNegativeButton(getString(R.string.close_button_message),
                DialogInterface.OnClickListener { _, _ ->
                    if (userDeckNote == null) {
                        // Cancel reports the mode the dialog was opened in, matching the save
                        // callbacks.
                        listener.addNewNoteCancel()
                    } else {
                        listener.updateNoteCancel()
                    }
                })

        return builder.create()
    }
}
