/*
 * Loads events once and serves sorted and filtered views of them. list posts loadingVisibility
 * true, then false on success or failure, plus eventsAdded or an error message. The getters sort a
 * new list each call, newest date first.
 */
package br.com.pelrivo.viewModel

import android.content.Context

import androidx.lifecycle.MutableLiveData

import br.com.pelrivo.data.firebase.Event

import java.util.Locale

class EventsViewModel(context: Context): BaseViewModel(context) {

    private val eventData = Event()

    private var events: MutableList<br.com.pelrivo.model.firebase.Event> = mutableListOf()

    val eventsAdded = MutableLiveData<Boolean>()
    val eventsErrorMessage = MutableLiveData<String>()
    val loadingVisibility = MutableLiveData<Boolean>()

    fun getEvents(): List<br.com.pelrivo.model.firebase.Event> {
        return events.sortedByDescending { it.date }
    }

    fun getEventsByFormat(format: String): List<br.com.pelrivo.model.firebase.Event> {
        return events
            .filter { it.format.equals(format, true) }
            .sortedByDescending { it.date }
    }

    fun getEventsExceptFormats(formats: List<String>): List<br.com.pelrivo.model.firebase.Event> {
        return events
            .filter { formats.contains(it.format.uppercase(Locale.getDefault())).not() }
            .sortedByDescending { it.date }
    }

    fun list() {
        // Requests one page of 120 events, passing null as the first argument.
        list(120)
    }

    private fun list(pageSize: Int) {
        loadingVisibility.postValue(true)
        eventData.list(null, pageSize, { listOfEvents, _ ->
            loadingVisibility.postValue(false)
            // Appends rather than replacing, so calling list again adds the returned events on top
            // of those already held.
            events.addAll(listOfEvents)
            eventsAdded.postValue(true)
        }, {
            loadingVisibility.postValue(false)
            // The error posts a fixed message rather than details of the failure.
            eventsErrorMessage.postValue("Ocorreu um erro na listagem de eventos.")
        })
    }
}
