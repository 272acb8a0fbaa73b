/*
 * Holds one face of a card with several faces, using the same Firebase key mapping and Parcelable
 * pattern as Top8DeckCard. It stores four strings, which are written and read back in one fixed
 * order.
 */
package br.com.pelrivo.model.firebase

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.PropertyName

@IgnoreExtraProperties
data class Top8DeckCardFace(
        @set:PropertyName("name")
        @get:PropertyName("name")
        var name  : String,

        @set:PropertyName("manaCost")
        @get:PropertyName("manaCost")
        var manaCost  : String,

        @set:PropertyName("originalType")
        @get:PropertyName("originalType")
        var originalType  : String,

        @set:PropertyName("text")
        @get:PropertyName("text")
        var text  : String

) : Parcelable {

    /**
     * Reads name, manaCost, originalType and text in the same order writeToParcel uses, and turns
     * a null string into "".
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: ""
    )

    /**
     * Firebase fills this empty instance through the PropertyName setters.
     */
    constructor() : this(
        "",
        "",
        "",
        ""
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(manaCost)
        parcel.writeString(originalType)
        parcel.writeString(text)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Top8DeckCardFace> {
        override fun createFromParcel(parcel: Parcel): Top8DeckCardFace {
            return Top8DeckCardFace(parcel)
        }

        override fun newArray(size: Int): Array<Top8DeckCardFace?> {
            return arrayOfNulls(size)
        }
    }
}
