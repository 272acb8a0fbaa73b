/*
 * Lists the sets stored for one format under LegalSetsByFormat/Formats/<format>. The reference is
 * fixed when the object is built, and each list call does one key-ordered read. Results come back
 * in reverse key order. There is no error callback: a cancelled read is only logged, and the
 * callback does not run.
 */
package br.com.pelrivo.data.firebase

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseException
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class ValidSets(val format: String) {
    /**
     * Built once per instance, so a ValidSets object always reads the format it was constructed
     * with.
     */
    private val database = FirebaseDatabase.getInstance().getReference("LegalSetsByFormat/Formats/$format")

    fun list(callback: (validSets: List<br.com.pelrivo.model.firebase.ValidSet>) -> Unit){
        val eventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val validSets = mutableListOf<br.com.pelrivo.model.firebase.ValidSet>()

                dataSnapshot.children.forEach {
                    // Entries that fail to deserialize are logged and left out of the result.
                    try {
                        it.getValue(br.com.pelrivo.model.firebase.ValidSet::class.java)?.let { set ->
                            validSets.add(
                                set
                            )
                        }
                    }
                    catch (e: DatabaseException){
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }
                }

                // The list is reversed, so the last key comes first. Keys a, b, c are delivered as
                // c, b, a. orderByKey sorts integer-like keys numerically ahead of the other
                // strings.
                callback(validSets.reversed())
            }

            // Only a log entry is made here, so a caller waiting on callback gets no reply after a
            // cancelled read.
            override fun onCancelled(databaseError: DatabaseError) {
                FirebaseCrashlytics.getInstance().recordException(databaseError.toException())
            }
        }

        // orderByKey guarantees the children are delivered in key order before the reversal.
        database.orderByKey().addListenerForSingleValueEvent(eventListener)
    }
}
