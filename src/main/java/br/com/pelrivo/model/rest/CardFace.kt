/*
 * Holds one face of a multi-face card, with its own name, cost, type, text and image URLs. Card
 * reads it through cardFaces and writes it inside its own parcel, so this class's read and write
 * order must stay aligned.
 */
package br.com.pelrivo.model.rest

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.database.IgnoreExtraProperties
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@IgnoreExtraProperties
class CardFace(
        @Expose
        @SerializedName("name")
        var name: String = "",
        @Expose
        @SerializedName("mana_cost")
        val manaCost: String? = null,
        @Expose
        @SerializedName("type_line")
        val type: String? = null,
        @Expose
        @SerializedName("oracle_text")
        val text: String? = null,
        @Expose
        @SerializedName("image_uris")
        var imageUris: CardImageUris? = null) : Parcelable {


    // region [Parcelable]
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else CardImageUris.CREATOR.createFromParcel(parcel)
        ) {
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Fields are written in constructor-parameter order. A null name read back becomes "".
        parcel.writeString(name)
        parcel.writeString(manaCost)
        parcel.writeString(type)
        parcel.writeString(text)
        // A 0/1 flag precedes the image URIs so the constructor knows whether to call
        // CardImageUris.CREATOR.
        if (imageUris == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            imageUris!!.writeToParcel(parcel, flags)
        }
    }

    /**
     * Card calls this CREATOR directly for each face it reads from its parcel.
     */
    companion object CREATOR : Parcelable.Creator<CardFace> {
        override fun createFromParcel(parcel: Parcel): CardFace = CardFace(parcel)
        override fun newArray(size: Int): Array<CardFace?> = arrayOfNulls(size)
    }
    // endregion
}
