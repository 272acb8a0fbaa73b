/*
 * Reads the "StoresPurchase" node once and hands the caller only the entries whose status is true,
 * in descending key order. list() places a single-use listener on a key-ordered query. Children
 * are decoded one at a time and filtered as they are read; a cancelled read is sent to Crashlytics
 * and then error runs.
 */
package br.com.pelrivo.data.firebase

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseException
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class StoresPurchase {

    private val database = FirebaseDatabase.getInstance().getReference("StoresPurchase")

    /**
     * The call returns immediately; callback or error fires once the read is done.
     */
    fun list(callback: (list: List<br.com.pelrivo.model.firebase.StoresPurchase>) -> Unit, error: () -> Unit) {
        val postListener = object : ValueEventListener {

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val list = mutableListOf<br.com.pelrivo.model.firebase.StoresPurchase>()
                dataSnapshot.children.forEach { snapshot ->
                    try {
                        val item = snapshot.getValue(br.com.pelrivo.model.firebase.StoresPurchase::class.java)
                        // Entries with status false are dropped without any logging, so three
                        // children with status true, false, true yield a list of two.
                        if (item != null && item.status) {
                            list.add(item)
                        }
                    } catch (e: DatabaseException) {
                        // Only decode failures reach this point; the failing child is logged and
                        // the loop moves on.
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }
                }
                // Reversing the ascending keys puts the newest key first; if every entry is
                // filtered out, callback still gets an empty list.
                callback(list.reversed())
            }

            override fun onCancelled(databaseError: DatabaseError) {
                FirebaseCrashlytics.getInstance().recordException(databaseError.toException())
                error()
            }

        }
        database.orderByKey().addListenerForSingleValueEvent(postListener)
    }
}
