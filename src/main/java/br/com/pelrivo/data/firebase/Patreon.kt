/*
 * Loads all patreons under the Patreons node in Firebase Realtime Database once and passes them to
 * the callback as a list, highest key first. Children that cannot be mapped to the model Patreon
 * are recorded in Crashlytics and dropped, and only a cancelled read reaches error.
 */
package br.com.pelrivo.data.firebase

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseException
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class Patreon {

    /**
     * One reference made when the object is built and reused by every list call.
     */
    private val database: DatabaseReference =
        FirebaseDatabase.getInstance().getReference("Patreons")

    fun list(
        callback: (List<br.com.pelrivo.model.firebase.Patreon>) -> Unit,
        error: () -> Unit
    ) {

        val listener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val items = ArrayList<br.com.pelrivo.model.firebase.Patreon>()
                // Children are mapped one by one; a DatabaseException or null value drops only
                // that child, and its key is not kept on the item.
                dataSnapshot.children.forEach {
                    try {
                        val item: br.com.pelrivo.model.firebase.Patreon? =
                            it.getValue(br.com.pelrivo.model.firebase.Patreon::class.java)
                        if (item != null) {
                            items.add(item)
                        }
                    } catch (exception: DatabaseException) {
                        FirebaseCrashlytics.getInstance().recordException(exception)
                    }
                }
                // Keys arrive ascending from orderByKey, so the reversed list starts with the
                // highest key; with no children the callback gets an empty list.
                callback.invoke(items.reversed())
            }

            // On cancellation the callback is never called, so the caller learns of the failure
            // only through error.
            override fun onCancelled(databaseError: DatabaseError) {
                FirebaseCrashlytics.getInstance().recordException(databaseError.toException())
                error.invoke()
            }
        }

        database.orderByKey().addListenerForSingleValueEvent(listener)
    }
}
