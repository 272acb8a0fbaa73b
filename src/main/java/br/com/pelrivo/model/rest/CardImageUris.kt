/*
 * Holds a card's image URL strings, which Gson fills through the SerializedName keys;
 * IgnoreExtraProperties lets Firebase Realtime Database mapping skip keys that have no matching
 * property. Parcelable is written by hand: writeToParcel emits the six strings in declaration
 * order, and CREATOR reads them back by position into the constructor, so both sides must keep the
 * same order.
 */
package br.com.pelrivo.model.rest

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.database.IgnoreExtraProperties
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@IgnoreExtraProperties
data class CardImageUris(
    @Expose
    @SerializedName("small")
    val small: String? = null,
    @Expose
    @SerializedName("normal")
    var normal: String? = null,
    @Expose
    @SerializedName("large")
    val large: String? = null,
    @Expose
    @SerializedName("png")
    val png: String? = null,
    @Expose
    @SerializedName("art_crop")
    val artCrop: String? = null,
    @Expose
    @SerializedName("border_crop")
    val borderCrop: String? = null
) : Parcelable {

    /**
     * writeString accepts null, so a missing URL comes back as null after the round trip.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(small)
        parcel.writeString(normal)
        parcel.writeString(large)
        parcel.writeString(png)
        parcel.writeString(artCrop)
        parcel.writeString(borderCrop)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CardImageUris> {
            // Reads six strings in the order writeToParcel wrote them; argument position alone
            // decides which field each value lands in.
            override fun createFromParcel(parcel: Parcel): CardImageUris {
                return CardImageUris(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<CardImageUris?> {
                return arrayOfNulls(size)
            }
        }
    }
}
