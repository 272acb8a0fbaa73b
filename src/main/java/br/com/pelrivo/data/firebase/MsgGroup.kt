/*
 * Reads and writes message groups kept as children of the MsgGroups node in Firebase Realtime
 * Database, mapping each child to the model MsgGroup and putting the child's key into its
 * firebaseID. Reads register a single-value listener and report later through the caller's
 * callbacks, never as a return value. Writes only send the request and return at once, so their
 * Boolean tells whether the id check passed, not whether the server accepted the change. Mapping
 * and cancel errors go to Crashlytics before any error callback runs.
 */
package br.com.pelrivo.data.firebase

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseException
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class MsgGroup {

    /**
     * Shared reference to the MsgGroups root, used only by list; the other methods build their own
     * references from the same node name.
     */
    private val database: DatabaseReference =
        FirebaseDatabase.getInstance().getReference("MsgGroups")

    /**
     * Fetches one group by its key once. If no node exists at that key, getValue yields null and
     * the callback receives null; error runs only when mapping throws or the read is cancelled.
     */
    fun get(
        firebaseID: String,
        callback: (br.com.pelrivo.model.firebase.MsgGroup?) -> Unit,
        error: () -> Unit
    ) {

        val listener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                try {
                    val item: br.com.pelrivo.model.firebase.MsgGroup? =
                        dataSnapshot.getValue(br.com.pelrivo.model.firebase.MsgGroup::class.java)
                    // The key is not part of the stored value, so it is copied in after mapping;
                    // the ?. skips this when item is null.
                    item?.firebaseID = dataSnapshot.key ?: ""
                    callback.invoke(item)
                } catch (exception: DatabaseException) {
                    FirebaseCrashlytics.getInstance().recordException(exception)
                    error.invoke()
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
                FirebaseCrashlytics.getInstance().recordException(databaseError.toException())
                error.invoke()
            }
        }

        FirebaseDatabase.getInstance().getReference("MsgGroups/$firebaseID")
            .orderByKey().addListenerForSingleValueEvent(listener)
    }

    /**
     * Loads every group once and hands them over as one list; error is called only when the read
     * is cancelled.
     */
    fun list(
        callback: (List<br.com.pelrivo.model.firebase.MsgGroup>) -> Unit,
        error: () -> Unit
    ) {

        val listener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val items = ArrayList<br.com.pelrivo.model.firebase.MsgGroup>()
                // A child that fails to map is recorded and skipped, and a null value is dropped,
                // so one bad child never stops the rest from loading.
                dataSnapshot.children.forEach {
                    try {
                        val item: br.com.pelrivo.model.firebase.MsgGroup? =
                            it.getValue(br.com.pelrivo.model.firebase.MsgGroup::class.java)
                        if (item != null) {
                            item.firebaseID = it.key ?: ""
                            items.add(item)
                        }
                    } catch (exception: DatabaseException) {
                        FirebaseCrashlytics.getInstance().recordException(exception)
                    }
                }
                // orderByKey delivers children in ascending key order, so reversing gives
                // descending keys; for keys made by push(), as in addNew, that means newest first.
                // With no children the callback gets an empty list.
                callback.invoke(items.reversed())
            }

            override fun onCancelled(databaseError: DatabaseError) {
                FirebaseCrashlytics.getInstance().recordException(databaseError.toException())
                error.invoke()
            }
        }

        database.orderByKey().addListenerForSingleValueEvent(listener)
    }

    /**
     * Deletes the group's node. true means only that a non-empty id was found and the delete was
     * sent; the write finishes later and its outcome is not checked.
     */
    fun remove(item: br.com.pelrivo.model.firebase.MsgGroup): Boolean {
        return if (item.firebaseID == null || item.firebaseID == "") {
            FirebaseCrashlytics.getInstance()
                .recordException(Throwable("MsgGroup remove error: MsgGroup.id is null or empty"))
            false
        }
        else {
            FirebaseDatabase.getInstance().getReference("MsgGroups/${item.firebaseID}")
                .removeValue()
            true
        }
    }

    /**
     * Replaces the whole node at the group's key with the item's current fields, using the same id
     * check and return rule as remove.
     */
    fun update(item: br.com.pelrivo.model.firebase.MsgGroup): Boolean {
        return if (item.firebaseID == null || item.firebaseID == "") {
            FirebaseCrashlytics.getInstance()
                .recordException(Throwable("MsgGroup remove error: MsgGroup.id is null or empty"))
            false
        }
        else {
            // The id is the node key, so it is left out of the stored value
            val id = item.firebaseID
            item.firebaseID = null
            FirebaseDatabase.getInstance().getReference("MsgGroups/$id").setValue(item)
            // Puts the id back so the caller's object keeps it after the write is issued.
            item.firebaseID = id
            true
        }
    }

    /**
     * Stores the item under a new key from push() and always returns true. The new key is not
     * written back into item.firebaseID, so the caller's object does not learn it.
     */
    fun addNew(item: br.com.pelrivo.model.firebase.MsgGroup): Boolean {
        val ref: DatabaseReference = FirebaseDatabase.getInstance().getReference("MsgGroups").push()
        ref.setValue(item)
        return true
    }

    /**
     * Checks whether a group with this exact url already exists and calls one of the two
     * callbacks. If url is blank or the query is cancelled, neither callback is called and the
     * caller is not told.
     */
    fun validateUrlDuplicity(
        url: String,
        userID: String?,
        noDuplicityCallback: () -> Unit,
        duplicityCallback: () -> Unit
    ) {
        if (url.isBlank()) {
            FirebaseCrashlytics.getInstance()
                .recordException(Throwable("MsgGroup verifyNewByUrl error: url/userID is null or empty"))
        }
        else {
            val listener = object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // limitToFirst(1) means the snapshot holds zero or one child, so zero means no
                    // group has this url.
                    if(dataSnapshot.childrenCount == 0L)
                        noDuplicityCallback.invoke()
                    else {
                        // With no user to compare against, any existing match counts as a
                        // duplicate.
                        if(userID.isNullOrEmpty())
                            duplicityCallback.invoke()
                        else {
                            // A group with this url owned by the same user is not a duplicate
                            val group = dataSnapshot.children.first()
                                .getValue(br.com.pelrivo.model.firebase.MsgGroup::class.java)
                            if(group?.owner == userID)
                                noDuplicityCallback.invoke()
                            else duplicityCallback.invoke()
                        }
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {
                    FirebaseCrashlytics.getInstance().recordException(databaseError.toException())
                }
            }

            // Only the first match is fetched, and ties on url are ordered by key. For example, if
            // groups -A (owner u1) and -B (owner u2) share the url, only -A comes back, so userID
            // u2 gets duplicityCallback.
            FirebaseDatabase.getInstance().getReference("MsgGroups")
                .orderByChild("url").equalTo(url).limitToFirst(1)
                .addListenerForSingleValueEvent(listener)
        }
    }
}
