/*
 * Holds a card's price strings, which only Gson can set because the setters are private.
 * Parcelling writes and reads a single int, so a CardPrices restored from a Parcel has every price
 * null.
 */
package br.com.pelrivo.model.rest

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.database.IgnoreExtraProperties
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@IgnoreExtraProperties
class CardPrices : Parcelable {
    @Expose
    @SerializedName("usd")
    var usd: String? = null
        private set
    @Expose
    @SerializedName("usd_foil")
    var usdFoil: String? = null
        private set
    @Expose
    @SerializedName("eur")
    var eur: String? = null
        private set
    @Expose
    @SerializedName("eur_foil")
    var eurFoil: String? = null
        private set
    @Expose
    @SerializedName("tix")
    var tix: String? = null
        private set

    // Prices are not parcelled; only a marker value is written.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CardPrices> {
        override fun createFromParcel(parcel: Parcel): CardPrices {
            // Reads the marker int so the parcel position stays aligned with what writeToParcel
            // wrote for this object.
            parcel.readInt()
            return CardPrices()
        }

        override fun newArray(size: Int): Array<CardPrices?> {
            return arrayOfNulls(size)
        }
    }
}
