/*
 * Holds one deck read from Firebase Realtime Database and passes it between Android components as
 * a Parcelable. Firebase fills the properties through their PropertyName keys and skips unknown
 * keys. writeToParcel writes the fields, and the secondary constructor reads them back in the same
 * order. The two Exclude-marked methods turn the card lists into text deck lists.
 */
package br.com.pelrivo.model.firebase

import android.os.Parcel
import android.os.Parcelable

import com.google.firebase.database.Exclude
import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.PropertyName

@IgnoreExtraProperties
data class Top8Deck(
    @get:PropertyName("format") @set:PropertyName("format") var format: String = "",
    @get:PropertyName("name") @set:PropertyName("name") var name: String = "",
    @get:PropertyName("player") @set:PropertyName("player") var playerName: String = "",
    @get:PropertyName("qualification") @set:PropertyName("qualification") var qualification: String = "",
    @get:PropertyName("url") @set:PropertyName("url") var url: String = "",
    @get:PropertyName("mainDeck") @set:PropertyName("mainDeck") var mainDeck: List<Top8DeckCard>? = null,
    @get:PropertyName("sideboard") @set:PropertyName("sideboard") var sideboard: List<Top8DeckCard>? = null,
    @get:PropertyName("coverImage") @set:PropertyName("coverImage") var coverImage: String = "",
    @get:PropertyName("companion") @set:PropertyName("companion") var companion: String = "",
) : Parcelable {
    /**
     * Reads fields in exactly the order writeToParcel writes them. A missing string becomes empty,
     * while a list written as null comes back null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.createTypedArrayList(Top8DeckCard.CREATOR),
        parcel.createTypedArrayList(Top8DeckCard.CREATOR),
        parcel.readString() ?: "",
        parcel.readString() ?: ""
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(format)
        parcel.writeString(name)
        parcel.writeString(playerName)
        parcel.writeString(qualification)
        parcel.writeString(url)
        parcel.writeTypedList(mainDeck)
        parcel.writeTypedList(sideboard)
        parcel.writeString(coverImage)
        parcel.writeString(companion)
    }

    /**
     * No file descriptors are written, so there are no content flags.
     */
    override fun describeContents(): Int {
        return 0
    }

    // Deck list as text headed by "Deck", sideboard after a blank line
    @Exclude
    fun exportToArena(): String? {
        // Returns null rather than header-only text when there is no main deck. An empty but
        // non-null list still yields just "Deck\n".
        if (mainDeck == null) {
            return null
        }
        var str = "Deck\n"
        for (card in mainDeck!!) {
            str += "${card.quantity} ${card.name}\n"
        }
        // For 4 Bolt in the main deck and 2 Duress in the sideboard, the result is "Deck\n4
        // Bolt\n\nSideboard\n2 Duress\n". An empty or null sideboard adds nothing.
        if(sideboard != null && sideboard!!.size > 0){
            str += "\nSideboard\n"
            for (card in sideboard!!) {
                str += "${card.quantity} ${card.name}\n"
            }
        }
        return str
    }

    // Deck list as plain "quantity name" lines, sideboard under a "Sideboard" header
    @Exclude
    fun exportToMOL(): String? {
        if (mainDeck == null) {
            return null
        }
        var str = ""
        for (card in mainDeck!!) {
            str += "${card.quantity} ${card.name}\n"
        }
        // Unlike exportToArena, there is no "Deck" header and no blank line, so the same deck
        // gives "4 Bolt\nSideboard\n2 Duress\n".
        if(sideboard != null && sideboard!!.size > 0){
            str += "Sideboard\n"
            for (card in sideboard!!) {
                str += "${card.quantity} ${card.name}\n"
            }
        }
        return str
    }

    /**
     * Android rebuilds instances through this CREATOR, and newArray returns an array of nulls for
     * the caller to fill.
     */
    companion object CREATOR : Parcelable.Creator<Top8Deck> {
        override fun createFromParcel(parcel: Parcel): Top8Deck {
            return Top8Deck(parcel)
        }

        override fun newArray(size: Int): Array<Top8Deck?> {
            return arrayOfNulls(size)
        }
    }
}
