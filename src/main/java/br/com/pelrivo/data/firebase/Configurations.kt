/*
 * Reads the single Menus/Configurations node once and converts the whole snapshot into one
 * configuration object for the callback.
 */
package br.com.pelrivo.data.firebase

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class Configurations {
    private val database: DatabaseReference = FirebaseDatabase.getInstance().getReference("Menus/Configurations")

    fun getConfigurations(callback: (br.com.pelrivo.model.firebase.Configurations) -> Unit) {
        val eventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val configuration = dataSnapshot.getValue(br.com.pelrivo.model.firebase.Configurations::class.java)
                // A missing node converts to null, in which case only a console message is
                // printed; callback is also not called on cancellation, where the error goes to
                // Crashlytics.
                if(configuration != null){
                    callback(configuration)
                } else {
                    println("configuration is null")
                }

            }

            override fun onCancelled(databaseError: DatabaseError) {
                FirebaseCrashlytics.getInstance().recordException(databaseError.toException())
            }
        }
        // No ordering or limit is applied because the node is read as a single object.
        database.addListenerForSingleValueEvent(eventListener)
    }
}
