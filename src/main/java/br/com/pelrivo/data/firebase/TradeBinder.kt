/*
 * Reads and writes one user's trade binder in the Firebase Realtime Database under
 * TradeBinders/<userID>. The data is split into a wantBinder child and a haveBinder child. get
 * does a one-time read, builds the model, and first calls executeOldDataMigration whenever a
 * numeric child key is found. The write methods choose the child from CardLocation. Each returns
 * false only when its argument checks fail. No completion listener is attached, so true means a
 * write was issued, not that it succeeded.
 */
package br.com.pelrivo.data.firebase

import br.com.pelrivo.model.firebase.TradeBinderCard
import br.com.pelrivo.utils.ValidationUtils

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseException
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class TradeBinder {
    /**
     * callback runs at most once, after the single read. error runs either synchronously for an
     * empty userID or when the read is cancelled, so exactly one of the two is invoked.
     */
    fun get(userID: String, callback: (tradeBinder : br.com.pelrivo.model.firebase.TradeBinder) -> Unit, error: () -> Unit){
        val listener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val tradeBinder = br.com.pelrivo.model.firebase.TradeBinder()
                // One numeric key in either binder is enough to migrate every loaded card in both
                // binders.
                var executeMigrationOldData = false
                // Children other than wantBinder and haveBinder are read but ignored.
                dataSnapshot.children.forEach{
                    if(it.key == "wantBinder"){
                        it.children.forEach { snapshot ->
                            val cardID = snapshot.key ?: "0"
                            if(ValidationUtils.isNumeric(cardID)){ //if is old data
                                executeMigrationOldData = true
                            }

                            // A child that fails to deserialize is logged and skipped, so the rest
                            // of the binder still loads. The migration flag was already set above,
                            // so a bad numeric child still triggers migration even though it is
                            // not in the list.
                            try{
                                snapshot.getValue(TradeBinderCard::class.java)?.let { card ->
                                    card.id = cardID
                                    // The safe call means a card is silently dropped if the want
                                    // list is null.
                                    tradeBinder.want?.add(card)
                                }
                            }
                            catch (e: DatabaseException){
                                FirebaseCrashlytics.getInstance().recordException(e)
                            }
                        }
                    }
                    // This is a separate if rather than else-if, which is harmless because one key
                    // cannot match both names.
                    if(it.key == "haveBinder"){
                        it.children.forEach { snapshot ->
                            val cardID = snapshot.key ?: "0"
                            if(ValidationUtils.isNumeric(cardID)){ //if is old data
                                executeMigrationOldData = true
                            }

                            try{
                                snapshot.getValue(TradeBinderCard::class.java)?.let { card ->
                                    card.id = cardID
                                    tradeBinder.have?.add(card)
                                }
                            }
                            catch (e: DatabaseException){
                                FirebaseCrashlytics.getInstance().recordException(e)
                            }
                        }
                    }
                }

                // Each card's id is its child key. Migration runs before the callback and rewrites
                // card.id on these same card objects, so the caller receives the newly pushed keys,
                // not the old numeric ones.
                if(executeMigrationOldData) executeOldDataMigration(userID, tradeBinder)

                // At this point the migration writes have only been issued, not confirmed.
                callback(tradeBinder)
            }

            // On cancellation only error runs; callback is never called for this read.
            override fun onCancelled(databaseError: DatabaseError) {
                FirebaseCrashlytics.getInstance().recordException(databaseError.toException())
                error()
            }
        }

        if(userID != ""){
            val database = FirebaseDatabase.getInstance()
                .getReference("TradeBinders/$userID")
            // A single-value listener fires once and then detaches, so later changes are not
            // delivered.
            database.addListenerForSingleValueEvent(listener)
        }
        else {
            FirebaseCrashlytics.getInstance().recordException(Throwable("TradeBinder get error: userID is null or empty"))
            error()
        }

    }


    /**
     * Every loaded card is moved, including those already under push keys, and each gets a new
     * key. For example, a card at wantBinder/123 is deleted and rewritten under a fresh push key.
     * Its card.id is updated in place, which is why get's caller sees the new keys.
     */
    fun executeOldDataMigration(userID: String, tradeBinder: br.com.pelrivo.model.firebase.TradeBinder){
        if(userID != ""){
            //WantBinder
            val dbWantBinder = FirebaseDatabase.getInstance()
                .getReference("TradeBinders/$userID/wantBinder")
            // A null list is treated as empty, so nothing is moved.
            for(card in tradeBinder.want ?: mutableListOf()){
                // Only the card's old child is removed, so children that did not load and the
                // rest of the user's node stay.
                dbWantBinder.child(card.id).removeValue()
                val reference = dbWantBinder.push()//Create new key
                card.id = reference.key ?: ""
                reference.setValue(card)
            }

            //Have Binder
            val dbHaveBinder = FirebaseDatabase.getInstance()
                .getReference("TradeBinders/$userID/haveBinder")
            // Same move as for the want binder, applied to haveBinder.
            for(card in tradeBinder.have ?: mutableListOf()){
                dbHaveBinder.child(card.id).removeValue()
                val reference = dbHaveBinder.push()//Create new key
                card.id = reference.key ?: ""
                reference.setValue(card)
            }
        }
        else {
            FirebaseCrashlytics.getInstance().recordException(Throwable("TradeBinder executeOldDataMigration error: userID is null or empty"))
        }

    }

    /**
     * card.id on the caller's object is overwritten with the new push key. That key is needed
     * later for removeCard and updateCard.
     */
    fun addCard(userID: String, card: TradeBinderCard, cardLocation: TradeBinderCard.CardLocation) : Boolean {
        if(userID != ""){
            // Any location other than WANT goes to haveBinder.
            val binderName = if (cardLocation == TradeBinderCard.CardLocation.WANT) "wantBinder" else "haveBinder"
            val database = FirebaseDatabase.getInstance()
                .getReference("TradeBinders/$userID/$binderName")
            // push creates a unique, time-ordered key on the client without a server round trip.
            val databaseNewKey = database.push()
            card.id = databaseNewKey.key ?: ""
            databaseNewKey.setValue(card)
            return true
        }
        else {
            FirebaseCrashlytics.getInstance().recordException(Throwable("TradeBinder addWantCard error: userID is null or empty"))
            return false
        }
    }

    fun removeCard(userID: String, card: TradeBinderCard, cardLocation: TradeBinderCard.CardLocation) : Boolean {
        // The id check keeps the path on a single card. With an empty id, the reference would end
        // at the binder node, and removeValue would delete the whole binder.
        if(userID != "" && card.id != null && card.id != ""){
            val binderName = if (cardLocation == TradeBinderCard.CardLocation.WANT) "wantBinder" else "haveBinder"
            val database = FirebaseDatabase.getInstance()
                .getReference("TradeBinders/$userID/$binderName/${card.id}")
            database.removeValue()
            return true
        }
        else {
            FirebaseCrashlytics.getInstance().recordException(Throwable("TradeBinder removeCard error: userID is null or empty"))
            return false
        }
    }

    fun updateCard(userID: String, card: TradeBinderCard, cardLocation: TradeBinderCard.CardLocation) : Boolean {
        if(userID != "" && card.id != null && card.id != ""){
            val binderName = if (cardLocation == TradeBinderCard.CardLocation.WANT) "wantBinder" else "haveBinder"
            val database = FirebaseDatabase.getInstance()
                .getReference("TradeBinders/$userID/$binderName/${card.id}")
            // setValue replaces the card node entirely, so any field absent from card is removed
            // from the stored data.
            database.setValue(card)
            return true
        }
        else {
            FirebaseCrashlytics.getInstance().recordException(Throwable("TradeBinder updateCard error: userID is null or empty"))
            return false
        }
    }

    /**
     * Deletes the chosen binder's whole subtree; the other binder is untouched.
     */
    fun removeAllCards(userID: String, cardLocation: TradeBinderCard.CardLocation) : Boolean {
        if(userID != ""){
            val binderName = if (cardLocation == TradeBinderCard.CardLocation.WANT) "wantBinder" else "haveBinder"
            val database = FirebaseDatabase.getInstance()
                .getReference("TradeBinders/$userID/$binderName")
            database.removeValue()
            return true
        }
        else {
            FirebaseCrashlytics.getInstance().recordException(Throwable("TradeBinder removeAllCards error: userID is null or empty"))
            return false
        }
    }
}
