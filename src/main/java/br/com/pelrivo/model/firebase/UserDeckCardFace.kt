/*
 * Models one face of a card, stored in Firebase under the keys given in PropertyName and sent
 * through Parcels inside the face list of UserDeckCard. Firebase uses the no-argument constructor,
 * which leaves every field empty, and then fills the fields through the setters.
 */
package br.com.pelrivo.model.firebase

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.PropertyName

@IgnoreExtraProperties
data class UserDeckCardFace(
    @get:PropertyName("name")
    @set:PropertyName("name")
    var name: String,

    @get:PropertyName("manaCost")
    @set:PropertyName("manaCost")
    var manaCost: String,

    @get:PropertyName("originalType")
    @set:PropertyName("originalType")
    var originalType: String,

    @get:PropertyName("text")
    @set:PropertyName("text")
    var text: String
) : Parcelable {

    /**
     * Reads the four strings in the order writeToParcel writes them, and a null string becomes
     * empty.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty()
    )

    constructor() : this("", "", "", "")

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(manaCost)
        parcel.writeString(originalType)
        parcel.writeString(text)
    }

    override fun describeContents(): Int = 0

    /**
     * The companion's name produces the static CREATOR field that UserDeckCard passes to
     * createTypedArrayList to rebuild each face.
     */
    companion object CREATOR : Parcelable.Creator<UserDeckCardFace> {
        override fun createFromParcel(parcel: Parcel): UserDeckCardFace = UserDeckCardFace(parcel)

        override fun newArray(size: Int): Array<UserDeckCardFace?> = arrayOfNulls(size)
    }
}
