/*
 * Describes one card in a deck as stored in Firebase Realtime Database, with each property bound
 * to its database key through PropertyName, so cmc, type and isCompanion map to CMC, originalType
 * and companion. The class is also Parcelable, so a card can pass between Android components. The
 * Parcel constructor must read values in exactly the order writeToParcel writes them, and card
 * faces go through Top8DeckCardFace.CREATOR. The no-arg constructor gives Firebase an empty
 * instance to fill. Two helpers derive a display mana cost and a key from name and number.
 */
package br.com.pelrivo.model.firebase

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.database.Exclude
import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.PropertyName

@IgnoreExtraProperties
data class Top8DeckCard(
        @set:PropertyName("CMC")
        @get:PropertyName("CMC")
        var cmc : Int,

        @set:PropertyName("multiverseID")
        @get:PropertyName("multiverseID")
        var multiverseID  : Long,

        @set:PropertyName("name")
        @get:PropertyName("name")
        var name  : String,

        @set:PropertyName("number")
        @get:PropertyName("number")
        var number  : String,

        @set:PropertyName("quantity")
        @get:PropertyName("quantity")
        var quantity  : Int,

        @set:PropertyName("rarity")
        @get:PropertyName("rarity")
        var rarity  : String,

        @set:PropertyName("manaCost")
        @get:PropertyName("manaCost")
        var manaCost  : String,

        @set:PropertyName("set")
        @get:PropertyName("set")
        var set  : String,

        @set:PropertyName("setName")
        @get:PropertyName("setName")
        var setName  : String,

        @set:PropertyName("originalType")
        @get:PropertyName("originalType")
        var type  : String,

        @set:PropertyName("text")
        @get:PropertyName("text")
        var text  : String,

        @set:PropertyName("companion")
        @get:PropertyName("companion")
        var isCompanion : Boolean,

        @set:PropertyName("types")
        @get:PropertyName("types")
        var types : MutableList<String>?,

        @set:PropertyName("cardFaces")
        @get:PropertyName("cardFaces")
        var cardFaces: MutableList<Top8DeckCardFace>?

) : Parcelable {

    // Null strings read from the parcel become "", while types and cardFaces stay null when null
    // lists were written.
    constructor(parcel: Parcel): this(
        parcel.readInt(),
        parcel.readLong(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt() == 1,
        parcel.createStringArrayList(),
        parcel.createTypedArrayList(Top8DeckCardFace.CREATOR)
    )

    // Firebase builds the object with this constructor and then fills it through the annotated
    // setters; both lists start as null.
    constructor() : this(
        0,
        0,
        "",
        "",
        0,
        "",
        "",
        "",
        "",
        "",
        "",
        false,
        null,
        null

    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(cmc)
        parcel.writeLong(multiverseID)
        parcel.writeString(name)
        parcel.writeString(number)
        parcel.writeInt(quantity)
        parcel.writeString(rarity)
        parcel.writeString(manaCost)
        parcel.writeString(set)
        parcel.writeString(setName)
        parcel.writeString(type)
        parcel.writeString(text)
        // Parcel has no Boolean write here, so the flag goes out as 1 or 0 and is read back with
        // == 1.
        parcel.writeInt(if (isCompanion) 1 else 0)
        parcel.writeStringList(types)
        parcel.writeTypedList(cardFaces)
    }

    override fun describeContents(): Int {
        return 0
    }

    // Strips braces from the cost, for example "{2}{U}{U}" gives "2UU"; a blank or whitespace-only
    // cost gives "-".
    fun getManaCostFormatted(): String {
        return if (manaCost.isNotBlank()) {
            manaCost.replace("{", "").replace("}", "")
        } else {
            "-"
        }
    }

    // Exclude keeps Firebase from writing this getter out as a stableKey property. With name
    // "Lightning Bolt" and number "141", spaces become underscores and the name is lowercased,
    // giving "lightning_bolt_141". A blank name gives "" whatever the number.
    @Exclude
    fun getStableKey(): String {
        return if (name.isNotBlank()) {
            name.replace(" ", "_").toLowerCase() + "_" + number
        } else ""
    }

    // Android finds the creator through this companion, named CREATOR; Top8DeckCard.CREATOR is
    // also what other classes pass to createTypedArrayList.
    companion object CREATOR : Parcelable.Creator<Top8DeckCard> {
        override fun createFromParcel(parcel: Parcel): Top8DeckCard {
            return Top8DeckCard(parcel)
        }

        override fun newArray(size: Int): Array<Top8DeckCard?> {
            return arrayOfNulls(size)
        }
    }
}
