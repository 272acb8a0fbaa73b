/*
 * Fetches the top-eight decks stored for one event under "EventsTop8/decks/<eventID>" in a single
 * read. list builds that reference on every call from the given ID, so the class keeps no
 * reference field. Decoded children are delivered in the order the database returns them, with no
 * key ordering requested and no reversal.
 */
package br.com.pelrivo.data.firebase

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseException
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class Top8Deck {

    /**
     * Asynchronous; the outcome arrives through callback with at least one deck, or through error.
     */
    fun list(
        eventID: String,
        callback: (list: List<br.com.pelrivo.model.firebase.Top8Deck>) -> Unit,
        error: () -> Unit
    ) {
        val postListener = object : ValueEventListener {

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val list = mutableListOf<br.com.pelrivo.model.firebase.Top8Deck>()
                dataSnapshot.children.forEach { snapshot ->
                    try {
                        val item =
                            snapshot.getValue(br.com.pelrivo.model.firebase.Top8Deck::class.java)
                        if (item != null) {
                            list.add(item)
                        }
                    } catch (e: DatabaseException) {
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }
                }
                // An empty result counts as failure: a missing event node, or one where every
                // child fails to decode, runs error instead of sending callback an empty list.
                if (list.size > 0) {
                    callback(list)
                } else {
                    error()
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
                FirebaseCrashlytics.getInstance().recordException(databaseError.toException())
                error()
            }

        }
        FirebaseDatabase.getInstance().getReference("EventsTop8/decks/${eventID}")
            .addListenerForSingleValueEvent(postListener)
    }
}
