/*
 * Reads single values from caller-given paths and watches the platform maintenance flag.
 * getStringValue and getIntValue each make one single-value read and pass a default to the
 * callback when the node is missing. listenToMaintenance instead attaches a persistent listener
 * that reports the flag on every change. That listener is not kept anywhere, so nothing in this
 * class can detach it. Cancelled reads are logged to Crashlytics; only the two single reads also
 * call error.
 */
package br.com.pelrivo.data.firebase

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class GenericData {

    fun getStringValue(
        path: String,
        callback: (value: String) -> Unit,
        error: () -> Unit,
    ) {
        val database: DatabaseReference = FirebaseDatabase.getInstance().getReference(path)
        val valueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                dataSnapshot.value?.also { value ->
                    callback(value as String)
                } ?: callback("")
            }

            override fun onCancelled(databaseError: DatabaseError) {
                FirebaseCrashlytics.getInstance().recordException(databaseError.toException())
                error()
            }
        }

        database.orderByKey().addListenerForSingleValueEvent(valueEventListener)
    }

    fun getIntValue(
        path: String,
        callback: (value: Int) -> Unit,
        error: () -> Unit,
    ) {
        val database: DatabaseReference = FirebaseDatabase.getInstance().getReference(path)
        val valueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                dataSnapshot.value?.also { value ->
                    callback((value as Long).toInt())
                } ?: callback(0)
            }

            override fun onCancelled(databaseError: DatabaseError) {
                FirebaseCrashlytics.getInstance().recordException(databaseError.toException())
                error()
            }
        }

        database.orderByKey().addListenerForSingleValueEvent(valueEventListener)
    }

    fun listenToMaintenance(
        callback: (value: Boolean) -> Unit,
    ) {
        // An absent node counts as no maintenance.
        val valueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                callback(dataSnapshot.value as Boolean? ?: false)
            }

            override fun onCancelled(databaseError: DatabaseError) {
                FirebaseCrashlytics.getInstance().recordException(databaseError.toException())
            }
        }
        val database: DatabaseReference = FirebaseDatabase.getInstance().getReference("Menus/Platforms/Android/maintenance")
        // addValueEventListener fires once with the current value and again after every change,
        // unlike the one-shot reads above.
        database.addValueEventListener(valueEventListener)
    }
}
