/*
 * Loads every child of the Formats node once, in key order, and returns them to the caller
 * reversed, each tagged with its node key. An entry that fails to map is logged to Crashlytics and
 * skipped, so one bad record does not lose the whole list. A cancelled read is logged and reported
 * through error instead.
 */
package br.com.pelrivo.data.firebase

import br.com.pelrivo.model.firebase.Format as FirebaseFormat
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseException
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class Format {

    private val database: DatabaseReference = FirebaseDatabase.getInstance().getReference("Formats")

    fun list(
        callback: (formats: List<FirebaseFormat>) -> Unit,
        error: () -> Unit
    ) {
        val valueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val formats = arrayListOf<FirebaseFormat>()

                // A missing or empty Formats node has no children, so the callback receives an
                // empty list rather than an error.
                dataSnapshot.children.forEach { format ->
                    try {
                        format.getValue(FirebaseFormat::class.java)?.also { model ->
                            model.firebaseID = format.key.orEmpty()
                            formats.add(model)
                        }
                    } catch (exception: DatabaseException) {
                        FirebaseCrashlytics.getInstance().recordException(exception)
                    }
                }

                // Children arrive in ascending key order, so reversing puts the highest key first;
                // for example, keys a,b,c reach the callback as c,b,a.
                callback(formats.reversed())
            }

            override fun onCancelled(databaseError: DatabaseError) {
                FirebaseCrashlytics.getInstance().recordException(databaseError.toException())
                error()
            }
        }

        database.orderByKey().addListenerForSingleValueEvent(valueEventListener)
    }

}
