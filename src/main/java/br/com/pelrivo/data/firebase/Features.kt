/*
 * Reads the Android platform configuration node once and hands it to the caller as a
 * FirebaseFeatures model. getConfiguration registers a single-value listener; when the node
 * exists, its mapped value goes to the callback. When the node is absent or the read is cancelled,
 * the failure is only recorded to Crashlytics and the callback never runs.
 */
package br.com.pelrivo.data.firebase

import br.com.pelrivo.model.firebase.Features as FirebaseFeatures
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class Features {

    private val database: DatabaseReference = FirebaseDatabase.getInstance().getReference("Menus/Platforms/Android")

    fun getConfiguration(
        callback: (configuration: FirebaseFeatures) -> Unit
    ) {
        val valueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                dataSnapshot.getValue(FirebaseFeatures::class.java)?.let { configuration ->
                    callback(configuration)
                } ?: FirebaseCrashlytics.getInstance().recordException(Throwable("configuration is null"))
            }

            override fun onCancelled(databaseError: DatabaseError) {
                FirebaseCrashlytics.getInstance().recordException(databaseError.toException())
            }
        }

        // A single-value listener fires once with the current data and is then dropped, so every
        // call reads the node afresh.
        database.addListenerForSingleValueEvent(valueEventListener)
    }
}
