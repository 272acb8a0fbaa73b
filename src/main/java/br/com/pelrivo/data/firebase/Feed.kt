/*
 * Pages through the Feeds node by key, newest first, and bumps a per-feed article counter. list
 * fetches up to pageSize children ending at lastKey and keeps the visible ones, each tagged with
 * its node key. It returns them reversed, together with the smallest key seen. The caller passes
 * that key back as lastKey to get the next, older page; a cancelled read is logged and reported
 * through error.
 */
package br.com.pelrivo.data.firebase

import br.com.pelrivo.model.firebase.Feed as FirebaseFeed
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseException
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class Feed {

    private val database: DatabaseReference = FirebaseDatabase.getInstance().getReference("Feeds")

    fun list(
        lastKey: String?,
        pageSize: Int,
        success: (articles: List<FirebaseFeed>, lastKey: String) -> Unit,
        error: () -> Unit
    ) {

        val valueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {

                val articles = mutableListOf<FirebaseFeed>()
                var lastReturnedKey = ""

                dataSnapshot.children.forEach { article ->

                    if (lastReturnedKey.isEmpty()) {
                        // The first child in key order has the smallest key, so this page's oldest
                        // key becomes the cursor, even when that entry is hidden or fails to map.
                        lastReturnedKey = article.key ?: ""
                    }

                    try {
                        (article.getValue(FirebaseFeed::class.java))
                            ?.takeIf { it.visible != false }
                            ?.also { feed ->
                                feed.firebaseID = article.key ?: ""
                                articles.add(feed)
                            }
                    } catch (exception: DatabaseException) {
                        FirebaseCrashlytics.getInstance().recordException(exception)
                    }
                }
                success(articles.reversed(), lastReturnedKey)
            }

            override fun onCancelled(databaseError: DatabaseError) {
                FirebaseCrashlytics.getInstance().recordException(databaseError.toException())
                error()
            }
        }

        if (lastKey == null) {
            database.orderByKey().limitToLast(pageSize)
                .addListenerForSingleValueEvent(valueEventListener)
        } else {
            // endAt is inclusive, so the cursor entry is fetched again at the top of the next
            // page; with keys a to e and pageSize 3, the first page reads c,d,e and returns cursor
            // c, and the next reads a,b,c.
            database.orderByKey().limitToLast(pageSize).endAt(lastKey)
                .addListenerForSingleValueEvent(valueEventListener)
        }
    }

    fun updateCount(feed: FirebaseFeed) {
        // The new count is the model's count as read plus one, written to the articleCount child
        // addressed by the stored firebaseID.
        database.child(feed.firebaseID).child("articleCount").setValue(feed.count + 1)
    }
}
