/*
 * Holds a titled note as two non-null strings. Firebase Realtime Database maps the fields to the
 * keys "title" and "note", and Android can pass a note between components as a Parcel. The
 * no-argument constructor lets the database mapper create an empty instance before it fills the
 * properties. The Parcel constructor must read the fields in the same order that writeToParcel
 * writes them.
 */
package br.com.pelrivo.model.firebase

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.PropertyName

/**
 * Keys in stored data that match no property are skipped during mapping.
 */
@IgnoreExtraProperties
data class UserDeckNote(
        @get:PropertyName("title") @set:PropertyName("title") var title: String,
        @get:PropertyName("note") @set:PropertyName("note") var note: String
) : Parcelable {

    constructor() : this("", "")

    /**
     * A null string read from the parcel becomes an empty string, so both fields stay non-null.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.readString() ?: ""
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(note)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up this CREATOR object to rebuild instances and arrays from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<UserDeckNote> {
        override fun createFromParcel(parcel: Parcel): UserDeckNote {
            return UserDeckNote(parcel)
        }

        override fun newArray(size: Int): Array<UserDeckNote?> {
            return arrayOfNulls(size)
        }
    }

}
