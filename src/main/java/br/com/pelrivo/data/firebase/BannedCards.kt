/*
 * Reads the banned cards stored for one format, whose name is placed directly into the database
 * path when the object is constructed. Each child is converted to a BannedCard, and failures are
 * reported to Crashlytics and dropped.
 */
package br.com.pelrivo.data.firebase

import br.com.pelrivo.model.firebase.BannedCard
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseException
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class BannedCards(val format: String) {
    private val database: DatabaseReference = FirebaseDatabase.getInstance().getReference("BannedCardsByFormat/Formats/$format")

    fun list(callback: (List<BannedCard>) -> Unit) {
        val eventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val bannedLists = arrayListOf<BannedCard>()

                for (children in dataSnapshot.children) {
                    try {
                        val bannedCard = children.getValue(BannedCard::class.java)
                        bannedCard?.let {
                            bannedLists.add(bannedCard)
                        }
                    } catch (e: DatabaseException){
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }
                }
                // Children arrive in ascending key order, so reversing hands the caller the
                // highest keys first: keys a, b, c come back as c, b, a.
                callback(bannedLists.reversed())
            }

            override fun onCancelled(databaseError: DatabaseError) {
                // On cancellation callback is not invoked, so the caller receives no result.
                FirebaseCrashlytics.getInstance().recordException(databaseError.toException())
            }
        }
        database.orderByKey().addListenerForSingleValueEvent(eventListener)
    }
}
