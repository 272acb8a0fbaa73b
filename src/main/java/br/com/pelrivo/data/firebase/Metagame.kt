/*
 * Loads every deck under the Metagame node once, in key order, and returns them reversed so the
 * highest key comes first. A deck that fails to map is logged to Crashlytics and skipped. A
 * cancelled read is logged and reported through error.
 */
package br.com.pelrivo.data.firebase

import br.com.pelrivo.model.firebase.MetagameDeck
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseException
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class Metagame {

    private val database: DatabaseReference = FirebaseDatabase.getInstance().getReference("Metagame")

    fun list(
        callback: (decks: List<MetagameDeck>) -> Unit,
        error: () -> Unit,
    ) {

        val valueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val decks = mutableListOf<MetagameDeck>()

                // An empty or missing node has no children, so the callback then receives an empty
                // list.
                dataSnapshot.children.forEach { deck ->
                    try {
                        // Unlike the feed and format readers, no node key is attached to the deck
                        // here.
                        deck.getValue(MetagameDeck::class.java)?.also { decks.add(it) }
                    } catch (exception: DatabaseException) {
                        FirebaseCrashlytics.getInstance().recordException(exception)
                    }
                }

                callback(decks.reversed())
            }

            override fun onCancelled(databaseError: DatabaseError) {
                FirebaseCrashlytics.getInstance().recordException(databaseError.toException())
                error()
            }
        }

        database.orderByKey().addListenerForSingleValueEvent(valueEventListener)
    }
}
