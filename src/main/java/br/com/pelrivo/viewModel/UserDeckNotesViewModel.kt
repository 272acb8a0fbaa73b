/*
 * Edits the notes of the one UserDeck given at construction and saves the whole deck through the
 * Firebase UserDeck store after each change. Each action posts notesActionSuccess when updateDeck
 * returns true and a Portuguese message on notesErrorMessage otherwise.
 */
package br.com.pelrivo.viewModel

import android.content.Context

import androidx.lifecycle.MutableLiveData

import br.com.pelrivo.model.firebase.UserDeck
import br.com.pelrivo.model.firebase.UserDeckNote
import br.com.pelrivo.model.general.configurations.UserConfiguration
import br.com.pelrivo.utils.UserPreferencesUtils

class UserDeckNotesViewModel(
    context: Context,
    private val userDeck: UserDeck
) : BaseViewModel(context)
{
    private val userDeckData = br.com.pelrivo.data.firebase.UserDeck()
    val notesActionSuccess = MutableLiveData<Boolean>()
    val notesErrorMessage = MutableLiveData<String>()
    private val userID = UserPreferencesUtils(context).getString(UserConfiguration.USER_ID.value)

    private fun getNotes(): List<UserDeckNote>
    {
        // A null notes list reads as empty, so the index lookups below return null and do nothing.
        return userDeck.notes ?: ArrayList()
    }


    fun createNewNote(note: UserDeckNote)
    {
        if (userDeck.notes == null)
            userDeck.notes = ArrayList()

        userDeck.notes?.add(note)

        if (!userDeckData.updateDeck(userID, userDeck))
            notesErrorMessage.postValue("Ocorreu um erro no cadastro da nota.")
        else
            notesActionSuccess.postValue(true)
    }

    fun updateNote(
        index: Int,
        note: UserDeckNote
    )
    {
        getNotes().getOrNull(index)?.let()
        {
            // The note is changed in place inside userDeck.notes, so saving userDeck carries the
            // edit.
            it.title = note.title
            it.note = note.note

            if (!userDeckData.updateDeck(userID, userDeck))
                notesErrorMessage.postValue("Ocorreu um erro na atualização da nota.")
            else
                notesActionSuccess.postValue(true)
        }
    }

    fun removeNote(index: Int)
    {
        getNotes().getOrNull(index)?.let()
        {
            // getOrNull above already checked the index, so removeAt stays in range.
            userDeck.notes?.removeAt(index)

            if (!userDeckData.updateDeck(userID, userDeck))
                notesErrorMessage.postValue("Ocorreu um erro na remoção da nota.")
            else
                notesActionSuccess.postValue(true)
        }
    }

}
