/*
 * Loads notifications in the device language from the Notification data object and hands them out
 * newest first. list() replaces the cache and posts notificationsAdded, or posts
 * notificationsAPIError on failure.
 */
package br.com.pelrivo.viewModel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import br.com.pelrivo.data.firebase.Notification
import br.com.pelrivo.utils.LanguageUtils
import java.text.SimpleDateFormat

class NotificationsViewModel(context: Context) : BaseViewModel(context) {
    private var notificationData: Notification = Notification()

    private var notifications = mutableListOf<br.com.pelrivo.model.firebase.Notification>()

    fun getNotifications(): List<br.com.pelrivo.model.firebase.Notification> {
        // Newest first
        return notifications.sortedByDescending {
            // Each call builds a new sorted list, and a date that does not fit yyyy-MM-dd throws
            // ParseException out of getNotifications.
            val format = SimpleDateFormat("yyyy-MM-dd")

            return@sortedByDescending format.parse(it.date)
        }
    }

    val notificationsAdded = MutableLiveData<Boolean>()
    val notificationsAPIError = MutableLiveData<Boolean>()

    fun list() {
        // The language is read on each call, so a later list() fetches for the current device
        // language.
        val language = LanguageUtils.deviceLanguage

        notificationData.list(
            language,
            {
                notifications = it.toMutableList()

                notificationsAdded.postValue(true)
            },
            {
                notificationsAPIError.postValue(true)
            }
        )
    }
}
