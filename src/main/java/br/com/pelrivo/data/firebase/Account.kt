/*
 * Keeps one record per email under the Accounts node of the Realtime Database. verifyNewByEmail
 * looks the email up and calls createNewByEmail only when nothing matches, while getUserID runs
 * the same lookup to return the record's push key. Reads finish asynchronously, so results come
 * back through callbacks.
 */
package br.com.pelrivo.data.firebase

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener

class Account {
    private val database = FirebaseDatabase.getInstance()

    fun createNewByEmail(email: String, callback: (String) -> Unit) {
        // push() creates a child with a unique key generated on the client, so the key is known
        // before the write reaches the server.
        val account = database.getReference("Accounts").push()
        account.setValue(
            br.com.pelrivo.model.firebase.Account(
                email = email,
                type = "Freemium",
                status = "Lifetime",
                created_at = ServerValue.TIMESTAMP
            )
        )

        // The callback runs as soon as setValue is issued, not when the write completes; a null
        // key is passed as an empty string.
        callback(account.key ?: "")
    }

    fun verifyNewByEmail(email: String, callback: () -> Unit) {
        // An empty email skips both the query and the write, so no account is created for it.
        if(email == ""){
            callback()
            return
        }
        val eventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (dataSnapshot.childrenCount == 0L) {
                    createNewByEmail(email) {
                        callback()
                    }
                } else {
                    callback()
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
                FirebaseCrashlytics.getInstance().recordException(databaseError.toException())
            }
        }
        // One match is enough to show the email exists, so the query stops at the first child.
        database.getReference("Accounts")
            .orderByChild("email").equalTo(email)
            .limitToFirst(1)
            .addListenerForSingleValueEvent(eventListener)
    }

    fun getUserID(email: String, callback: (String) -> Unit) {
        val eventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // The callback fires only when a matching child was found; with no match it is
                // never called.
                if (dataSnapshot.childrenCount == 1L) {
                    if (dataSnapshot.children.first().key != null) {
                        callback(dataSnapshot.children.first().key ?: "")
                    }
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
                FirebaseCrashlytics.getInstance().recordException(databaseError.toException())
            }
        }
        database.getReference("Accounts")
            .orderByChild("email").equalTo(email)
            .limitToFirst(1)
            .addListenerForSingleValueEvent(eventListener)
    }
}
