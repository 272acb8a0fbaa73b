/*
 * Fetches the banners for one language node and records how many times a banner has been counted.
 * list keeps only children whose status is exactly "active", tags each with its database key and
 * returns them highest key first. updateCount relies on the firebaseID that list set to find the
 * node it writes to.
 */
package br.com.pelrivo.data.firebase

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseException
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class Banner {
    fun list(language: String, callback: (List<br.com.pelrivo.model.firebase.Banner>) -> Unit, error: () -> Unit) {
        val database = FirebaseDatabase.getInstance().getReference("Banners/$language")
        val eventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val banners = arrayListOf<br.com.pelrivo.model.firebase.Banner>()
                for (children in dataSnapshot.children) {
                    try {
                        val banner = children.getValue(br.com.pelrivo.model.firebase.Banner::class.java)
                        banner?.let {
                            it.firebaseID = children.key ?: ""
                        }
                        // A null banner also fails this check, so entries that convert to nothing
                        // are skipped.
                        if (banner?.status == "active") {
                            banners.add(banner)
                        }
                    } catch (e: DatabaseException){
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }
                }
                callback(banners.reversed())
            }

            override fun onCancelled(databaseError: DatabaseError) {
                FirebaseCrashlytics.getInstance().recordException(databaseError.toException())
                error()
            }
        }
        database.orderByKey().addListenerForSingleValueEvent(eventListener)
    }

    fun updateCount(language: String, banner: br.com.pelrivo.model.firebase.Banner) {
        val database = FirebaseDatabase.getInstance().getReference("Banners/$language")
        // The passed object is changed in place, and its new total is written as a plain value
        // rather than incremented on the server.
        banner.count += 1
        database.child(banner.firebaseID).child("count").setValue(banner.count)
    }
}
