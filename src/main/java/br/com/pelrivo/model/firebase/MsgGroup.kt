/*
 * Describes a message group stored in Firebase and lets it pass between Android components as a
 * Parcelable. firebaseID holds the record's key, and the other fields map to stored keys through
 * @PropertyName. The parcel constructor must read the strings in the same order that writeToParcel
 * writes them: id, description, language, name, owner, status, url.
 */
package br.com.pelrivo.model.firebase

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.database.Exclude
import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.PropertyName

@IgnoreExtraProperties
data class MsgGroup(
    @Exclude var firebaseID: String?,

    @get:PropertyName("description") @set:PropertyName("description") var description: String,
    @get:PropertyName("language") @set:PropertyName("language") var language: String,
    @get:PropertyName("name") @set:PropertyName("name") var name: String,
    @get:PropertyName("owner") @set:PropertyName("owner") var owner: String,
    @get:PropertyName("status") @set:PropertyName("status") var status: String,
    @get:PropertyName("url") @set:PropertyName("url") var url: String
    ) : Parcelable {
    /**
     * Only firebaseID may come back null; any other missing string becomes empty.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: ""
    )

    /**
     * Firebase needs this no-argument constructor; firebaseID starts null and the text fields
     * start empty.
     */
    constructor() : this(null,"","","","","","")

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(firebaseID)
        parcel.writeString(description)
        parcel.writeString(language)
        parcel.writeString(name)
        parcel.writeString(owner)
        parcel.writeString(status)
        parcel.writeString(url)
    }

    /**
     * Returns 0 because the parcel carries only strings and no special objects.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android uses CREATOR to rebuild MsgGroup instances and arrays from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<MsgGroup> {
        override fun createFromParcel(parcel: Parcel): MsgGroup {
            return MsgGroup(parcel)
        }

        override fun newArray(size: Int): Array<MsgGroup?> {
            return arrayOfNulls(size)
        }
    }
}
