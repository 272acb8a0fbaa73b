/*
 * Pages through the events under EventsTop8/events from the newest key to the oldest. Each call
 * reads at most pageSize children, ending at lastKey, or at the newest key when lastKey is null.
 * It returns them newest first, together with the page's oldest key for use in the next call.
 */
package br.com.pelrivo.data.firebase

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseException
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class Event {

    private val database: DatabaseReference = FirebaseDatabase.getInstance().getReference("EventsTop8/events")

    fun list(
        lastKey: String?,
        pageSize: Int,
        success: (eventList: List<br.com.pelrivo.model.firebase.Event>, lastKey: String) -> Unit,
        error: () -> Unit
    ) {

        val eventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                var newLastKey = ""
                val eventList = arrayListOf<br.com.pelrivo.model.firebase.Event>()
                for (children in dataSnapshot.children) {
                    // The first child in ascending order has the smallest key and becomes the
                    // cursor. It is taken before decoding, so it is set even if that child fails
                    // to convert, and it stays empty when the page is empty.
                    if (newLastKey == "")
                        newLastKey = children.key ?: ""
                    try {
                        val event = children.getValue(br.com.pelrivo.model.firebase.Event::class.java)
                        event?.let {
                            it.firebaseID = children.key ?: ""
                        }
                        event?.let {
                            eventList.add(it)
                        }
                    } catch (e: DatabaseException){
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }
                }
                success(eventList.reversed(), newLastKey)
            }

            override fun onCancelled(databaseError: DatabaseError) {
                FirebaseCrashlytics.getInstance().recordException(databaseError.toException())
                error()
            }
        }
        if(lastKey == null){
            database.orderByKey().limitToLast(pageSize).addListenerForSingleValueEvent(eventListener)
        } else {
            // endAt includes lastKey itself. With keys a to e and pageSize 2, the first call reads
            // d and e and returns cursor d, and the next call reads c and d.
            database.orderByKey().limitToLast(pageSize).endAt(lastKey).addListenerForSingleValueEvent(eventListener)
        }

    }

}
