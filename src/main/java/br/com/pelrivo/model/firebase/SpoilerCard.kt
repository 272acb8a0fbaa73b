/*
 * Maps one spoiler card from Firebase and carries it between Android components as a Parcelable.
 * getStableKey builds a key from the card's name and id.
 */
package br.com.pelrivo.model.firebase

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.database.Exclude
import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.PropertyName
import java.util.Locale

@IgnoreExtraProperties
data class SpoilerCard(
    @get:PropertyName("card_id")
    @set:PropertyName("card_id")
    var id: String = "",

    @get:PropertyName("card_name")
    @set:PropertyName("card_name")
    var name: String = "",

    @get:PropertyName("card_visible")
    @set:PropertyName("card_visible")
    var visible: Boolean? = true,

    @get:PropertyName("card_url")
    @set:PropertyName("card_url")
    var url: String = ""
) : Parcelable {

    /**
     * Field order must match writeToParcel. Visibility travels as an int, so a null visible is
     * written as 1 and comes back as true.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty(),
        parcel.readInt() == 1,
        parcel.readString().orEmpty()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeInt(if (visible != false) 1 else 0)
        parcel.writeString(url)
    }

    override fun describeContents() = 0

    @Exclude
    fun getStableKey(): String {
        return if (name.isNotBlank()) {
            "${name.replace(" ", "_").lowercase(Locale.getDefault())}_$id"
        } else {
            ""
        }
    }

    companion object CREATOR : Parcelable.Creator<SpoilerCard> {
        override fun createFromParcel(parcel: Parcel) = SpoilerCard(parcel)

        override fun newArray(size: Int) = arrayOfNulls<SpoilerCard>(size)
    }
}
