/*
 * Pairs a set value with a set name under the Firebase keys "set" and "setName", and makes the
 * pair parcelable. Unlike UserDeckNote, both fields are nullable. The Parcel constructor reads set
 * and then setName, which matches the order writeToParcel writes them.
 */
package br.com.pelrivo.model.firebase

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.PropertyName

@IgnoreExtraProperties
class ValidSet(@get:PropertyName("set") @set:PropertyName("set") var set: String?,
               @get:PropertyName("setName") @set:PropertyName("setName") var setName: String?) : Parcelable {

    /**
     * The database mapper uses this constructor, which starts both fields as empty strings rather
     * than null.
     */
    constructor() : this("", "")

    /**
     * Values read from the parcel are passed through as they are, so a null that was written comes
     * back as null.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(set)
        parcel.writeString(setName)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ValidSet> {
        override fun createFromParcel(parcel: Parcel): ValidSet {
            return ValidSet(parcel)
        }

        override fun newArray(size: Int): Array<ValidSet?> {
            return arrayOfNulls(size)
        }
    }

}
