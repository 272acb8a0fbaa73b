/*
 * Reads the single configuration object stored at "Menus/Toolbox" once and passes it to a
 * callback. getConfiguration registers a one-shot listener directly on that path, with no
 * ordering. Unlike the list readers there is no error callback, so on failure the caller receives
 * nothing.
 */
package br.com.pelrivo.data.firebase

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class Toolbox {

    private val database = FirebaseDatabase.getInstance().getReference("Menus/Toolbox")

    fun getConfiguration(callback: (configuration: br.com.pelrivo.model.firebase.Toolbox) -> Unit) {
        val postListener = object : ValueEventListener {

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // The node itself, not its children, maps onto the configuration type.
                val item = dataSnapshot.getValue(br.com.pelrivo.model.firebase.Toolbox::class.java)
                if (item != null) {
                    callback(item)
                } else {
                    // A missing or null node only prints to standard output; callback is not
                    // invoked.
                    println("configuration is null")
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
                // Cancellation is only recorded in Crashlytics; callback is not called here
                // either.
                FirebaseCrashlytics.getInstance().recordException(databaseError.toException())
            }

        }
        database.addListenerForSingleValueEvent(postListener)
    }
}
