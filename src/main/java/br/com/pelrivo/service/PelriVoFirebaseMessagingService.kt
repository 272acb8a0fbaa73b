package br.com.pelrivo.service

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class PelriVoFirebaseMessagingService : FirebaseMessagingService() {

    private val tag = "FCM_Messages"

    /**
     * Only logs what arrives. A message may carry a data payload, a notification payload, both or
     * neither, so each is checked on its own.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(tag, "From: ${remoteMessage.from}")

        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            Log.d(tag, "Message data payload: " + remoteMessage.data)
        }

        // Check if message contains a notification payload.
        if (remoteMessage.notification != null) {
            Log.d(tag, "Message Notification Body: ${remoteMessage.notification?.body}")
        }
    }

    /**
     * Called when the FCM registration token is updated.
     */
    override fun onNewToken(token: String) {
        // The new token is neither logged nor sent anywhere here.
        Log.d(tag, "Refreshed token")
    }
}
