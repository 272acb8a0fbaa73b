/*
 * Carries a card's legality per format as thirteen nullable strings, which Gson fills through the
 * SerializedName keys, while IgnoreExtraProperties lets Firebase mapping skip unknown keys.
 * Parcelable is implemented by hand: writeToParcel writes the fields as a fixed sequence, and
 * CREATOR rebuilds the object by passing thirteen readString results to the constructor by
 * position.
 */
package br.com.pelrivo.model.rest

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.database.IgnoreExtraProperties
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@IgnoreExtraProperties
data class CardLegality(
    @Expose
    @SerializedName("standard")
    val standard: String? = null,
    @Expose
    @SerializedName("future")
    val future: String? = null,
    @Expose
    @SerializedName("historic")
    val historic: String? = null,
    @Expose
    @SerializedName("pioneer")
    val pioneer: String? = null,
    @Expose
    @SerializedName("modern")
    val modern: String? = null,
    @Expose
    @SerializedName("legacy")
    val legacy: String? = null,
    @Expose
    @SerializedName("pauper")
    val pauper: String? = null,
    @Expose
    @SerializedName("vintage")
    val vintage: String? = null,
    @Expose
    @SerializedName("penny")
    val penny: String? = null,
    @Expose
    @SerializedName("commander")
    val commander: String? = null,
    @Expose
    @SerializedName("brawl")
    val brawl: String? = null,
    @Expose
    @SerializedName("duel")
    val duel: String? = null,
    @Expose
    @SerializedName("oldschool")
    val oldschool: String? = null
) : Parcelable {

    /**
     * The write order here sets the layout of the parcel. Any added, removed or reordered field
     * needs the same change in createFromParcel, or values shift into the wrong formats; for
     * example, swapping pioneer and modern here alone would restore each of those two formats with
     * the other's status.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(standard)
        parcel.writeString(future)
        parcel.writeString(historic)
        parcel.writeString(pioneer)
        parcel.writeString(modern)
        parcel.writeString(legacy)
        parcel.writeString(pauper)
        parcel.writeString(vintage)
        parcel.writeString(penny)
        parcel.writeString(commander)
        parcel.writeString(brawl)
        parcel.writeString(duel)
        parcel.writeString(oldschool)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CardLegality> {
            // Kotlin evaluates constructor arguments left to right, so the first readString fills
            // standard and the thirteenth fills oldschool, matching the sequence written in
            // writeToParcel.
            override fun createFromParcel(parcel: Parcel): CardLegality {
                return CardLegality(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<CardLegality?> {
                return arrayOfNulls(size)
            }
        }
    }
}
