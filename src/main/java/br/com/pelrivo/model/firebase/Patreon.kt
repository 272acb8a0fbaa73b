/*
 * Models one supporter record that is loaded from the Firebase Realtime Database and can be passed
 * between Android components as a Parcelable. Firebase fills the properties through setters keyed
 * by @PropertyName. Parcel fields carry no names, so writeToParcel and the Parcel constructor must
 * handle the six strings in the same order.
 */
package br.com.pelrivo.model.firebase

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.PropertyName

@IgnoreExtraProperties
data class Patreon(
    @get:PropertyName("id") @set:PropertyName("id") var id: String = "",
    @get:PropertyName("name") @set:PropertyName("name") var name: String = "",
    @get:PropertyName("email") @set:PropertyName("email") var email: String = "",
    @get:PropertyName("tier") @set:PropertyName("tier") var tier: String = "",
    @get:PropertyName("pledge") @set:PropertyName("pledge") var pledge: String = "",
    @get:PropertyName("currency") @set:PropertyName("currency") var currency: String = ""
) : Parcelable {
    /**
     * A null string read from the parcel becomes empty text, which matches the defaults.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: ""
    )

    /**
     * This order must match the constructor's reads: id, name, email, tier, pledge, currency.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(email)
        parcel.writeString(tier)
        parcel.writeString(pledge)
        parcel.writeString(currency)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks for a static member named CREATOR to rebuild Patreon instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<Patreon> {
        override fun createFromParcel(parcel: Parcel): Patreon {
            return Patreon(parcel)
        }

        override fun newArray(size: Int): Array<Patreon?> {
            return arrayOfNulls(size)
        }
    }
}
