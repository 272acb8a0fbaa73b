/*
 * Represents a single pair of format and legality strings, which Gson fills and the class parcels
 * by hand as two strings.
 */
package br.com.pelrivo.model.rest

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.database.IgnoreExtraProperties
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@IgnoreExtraProperties
class Legality(
    @Expose
    @SerializedName("format")
    var format: String? = null,
    @SerializedName("legality")
    @Expose
    var legality: String? = null
) : Parcelable {

    /**
     * Writes format before legality, and createFromParcel reads in that same order; reversing only
     * one side would put the format name into legality.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(format)
        parcel.writeString(legality)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Legality> {
            override fun createFromParcel(parcel: Parcel): Legality {
                return Legality(
                    parcel.readString(),
                    parcel.readString()
                )
            }

            // Returns an array of the requested size with every slot null.
            override fun newArray(size: Int): Array<Legality?> {
                return arrayOfNulls(size)
            }
        }
    }
}
