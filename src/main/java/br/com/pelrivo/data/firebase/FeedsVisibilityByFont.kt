/*
 * Reads the Menus/StoreArticles node once and maps it to a FirebaseFeedsVisibilityByFont model for
 * the caller. It works like the platform configuration reader: one single-value listener, with
 * failures only logged.
 */
package br.com.pelrivo.data.firebase

import br.com.pelrivo.model.firebase.FeedsVisibilityByFont as FirebaseFeedsVisibilityByFont
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class FeedsVisibilityByFont {

    private val database: DatabaseReference =
        FirebaseDatabase.getInstance().getReference("Menus/StoreArticles")

    fun getConfiguration(
        callback: (configuration: FirebaseFeedsVisibilityByFont) -> Unit,
    ) {
        val valueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {

                val configuration = dataSnapshot.getValue(
                    FirebaseFeedsVisibilityByFont::class.java
                )

                // An absent node maps to null; that case is only logged, so a caller waiting on
                // the callback gets no answer.
                if (configuration != null) {
                    callback(configuration)
                } else {
                    FirebaseCrashlytics.getInstance().recordException(Throwable("configuration is null"))
                }
            }

            // A cancelled read is likewise only logged, with no error callback to notify the
            // caller.
            override fun onCancelled(databaseError: DatabaseError) {
                FirebaseCrashlytics.getInstance().recordException(databaseError.toException())
            }
        }

        database.addListenerForSingleValueEvent(valueEventListener)
    }
}
