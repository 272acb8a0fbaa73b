/*
 * Stores a user's decks in the Firebase Realtime Database under Decks/<userID>, one child per
 * deck, keyed by a push key that is also kept in deck.id. list reads all decks once. createNewDeck
 * assigns the key. removeDeck, updateDeck and updateDeckCoverPhoto address
 * Decks/<userID>/<deck.id> and require a non-empty id, so a deck must come from list or
 * createNewDeck before it can be changed. The Boolean results only report whether the argument
 * checks passed.
 */
package br.com.pelrivo.data.firebase

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseException
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class UserDeck {
    /**
     * Decks arrive in snapshot child order. With push keys this is creation order. A user with no
     * decks gets an empty list, not an error.
     */
    fun list(userID: String, callback: (userDecksList: List<br.com.pelrivo.model.firebase.UserDeck>) -> Unit, error: () -> Unit){
        val eventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {

                val decks = mutableListOf<br.com.pelrivo.model.firebase.UserDeck>()
                dataSnapshot.children.forEach {
                    // Each deck is parsed on its own, so one malformed entry is logged and skipped
                    // without losing the others.
                    try {
                        it.getValue(br.com.pelrivo.model.firebase.UserDeck::class.java)?.let { deck ->
                            decks.add(
                                deck
                            )
                        }
                    }
                    catch (e: DatabaseException){
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }
                }

                callback(decks)
            }

            // When the read is cancelled, only error is invoked, never callback.
            override fun onCancelled(databaseError: DatabaseError) {
                FirebaseCrashlytics.getInstance().recordException(databaseError.toException())
                error()
            }
        }

        // For an empty userID, error runs synchronously and no read is started.
        if(userID != ""){
            val database = FirebaseDatabase.getInstance()
                .getReference("Decks/$userID")
            database.addListenerForSingleValueEvent(eventListener)
        }
        else {
            FirebaseCrashlytics.getInstance().recordException(Throwable("UserDeck list error: userID is null or empty"))
            error()
        }

    }

    /**
     * The push key is written into deck.id on the caller's object before the value is saved.
     */
    fun createNewDeck(userID: String, deck: br.com.pelrivo.model.firebase.UserDeck) : Boolean{
        if(userID != ""){
            val database = FirebaseDatabase.getInstance()
                .getReference("Decks/$userID")
            val databaseNewKey = database.push()
            deck.id = databaseNewKey.key ?: ""
            databaseNewKey.setValue(deck)
            return true
        }
        else {
            FirebaseCrashlytics.getInstance().recordException(Throwable("UserDeck createNewDeck error: userID/deck.id is null or empty"))
            return false
        }

    }

    fun removeDeck(userID: String, deck: br.com.pelrivo.model.firebase.UserDeck) : Boolean{
        // Requiring a non-empty id keeps the path on one deck rather than the user's whole Decks
        // node.
        if(userID != "" && deck.id != null && deck.id != ""){
            val database = FirebaseDatabase.getInstance()
                .getReference("Decks/$userID/${deck.id}")
            database.removeValue()
            return true
        }
        else {
            FirebaseCrashlytics.getInstance().recordException(Throwable("UserDeck removeDeck error: userID/deck.id is null or empty"))
            return false
        }

    }

    fun updateDeck(userID: String, deck: br.com.pelrivo.model.firebase.UserDeck) : Boolean{
        if(userID != "" && deck.id != null && deck.id != ""){
            val database = FirebaseDatabase.getInstance()
                .getReference("Decks/$userID/${deck.id}")
            // This overwrites the whole deck node, so fields missing from deck are dropped.
            database.setValue(deck)
            return true
        }
        else {
            FirebaseCrashlytics.getInstance().recordException(Throwable("UserDeck updateDeck error: userID/deck.id is null or empty"))
            return false
        }

    }

    /**
     * Only the deckImage child is written, so other deck fields are left as they are. The passed
     * deck object is not modified.
     */
    fun updateDeckCoverPhoto(userID: String, deck: br.com.pelrivo.model.firebase.UserDeck, imageURL: String) : Boolean {
        if(userID != "" && deck.id != null && deck.id != ""){
            val database = FirebaseDatabase.getInstance()
                .getReference("Decks/$userID/${deck.id}/deckImage")
            database.setValue(imageURL)
            return true
        }
        else {
            FirebaseCrashlytics.getInstance().recordException(Throwable("UserDeck updateDeckCoverPhoto error: userID/deck.id is null or empty"))
            return false
        }

    }
}
