/*
 * Loads every entry under the ArenaCodes node once, in ascending key order, and converts each
 * child into a model object tagged with its database key. Children that fail to convert are
 * reported to Crashlytics and skipped, so the returned list can be shorter than the node.
 */
package br.com.pelrivo.data.firebase

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseException
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class ArenaCode {
    private val database: DatabaseReference = FirebaseDatabase.getInstance().getReference("ArenaCodes")

    fun list(callback: (List<br.com.pelrivo.model.firebase.ArenaCode>) -> Unit, error: () -> Unit) {
        val eventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val arenaCodes = arrayListOf<br.com.pelrivo.model.firebase.ArenaCode>()

                for (children in dataSnapshot.children) {
                    try {
                        val arenaCode = children.getValue(br.com.pelrivo.model.firebase.ArenaCode::class.java)
                        if (arenaCode != null) {
                            // Stores the database key on the model so callers can refer back to
                            // this node.
                            arenaCode.firebaseID = children.key ?: ""
                            arenaCodes.add(arenaCode)
                        }
                    } catch (e: DatabaseException){
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }
                }
                callback(arenaCodes)
            }

            override fun onCancelled(databaseError: DatabaseError) {
                FirebaseCrashlytics.getInstance().recordException(databaseError.toException())
                // Only a cancelled read calls error; a read that finds no children still calls
                // callback with an empty list.
                error()
            }
        }
        database.orderByKey().addListenerForSingleValueEvent(eventListener)
    }
}
