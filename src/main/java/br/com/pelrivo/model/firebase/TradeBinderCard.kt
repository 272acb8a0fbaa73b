/*
 * Holds one trade-binder card entry, stored in Firebase Realtime Database under the keys named by
 * the PropertyName annotations and passed between Android components as a Parcelable. Firebase
 * builds it through the no-argument constructor and setters and skips unknown keys. writeToParcel
 * and the Parcel constructor must keep the same field order.
 */
package br.com.pelrivo.model.firebase

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.database.Exclude
import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.PropertyName

@IgnoreExtraProperties
data class TradeBinderCard(
    @get:PropertyName("cardID") @set:PropertyName("cardID") var id: String,
    @get:PropertyName("condition") @set:PropertyName("condition") var condition: String,
    @get:PropertyName("edition") @set:PropertyName("edition") var setName: String,
    @get:PropertyName("imageCard") @set:PropertyName("imageCard") var imageURL: String,
    @get:PropertyName("isFoil") @set:PropertyName("isFoil") var isFoil: Boolean,
    @get:PropertyName("language") @set:PropertyName("language") var language: String,
    @get:PropertyName("nameOfCard") @set:PropertyName("nameOfCard") var name: String,
    @get:PropertyName("quantity") @set:PropertyName("quantity") var quantity: String,
    @get:PropertyName("set") @set:PropertyName("set") var set: String
) : Parcelable {
    /**
     * Reads fields in exactly the order writeToParcel writes them, and a null string becomes "".
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt() == 1,
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: ""
    )

    /**
     * Firebase deserialization needs this no-argument constructor; new cards default to condition
     * "NM" and language "English".
     */
    constructor() : this(
        "",
        "NM",
        "",
        "",
        false,
        "English",
        "",
        "",
        ""
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(condition)
        parcel.writeString(setName)
        parcel.writeString(imageURL)
        // The Boolean goes into the parcel as 1 or 0, and the Parcel constructor reads it back as
        // true only for 1.
        parcel.writeInt(if (isFoil) 1 else 0)
        parcel.writeString(language)
        parcel.writeString(name)
        parcel.writeString(quantity)
        parcel.writeString(set)
    }

    override fun describeContents(): Int {
        return 0
    }

    // Numeric quantity; an empty quantity counts as zero
    @get:Exclude
    val quantityAsInt: Int
        get() {
            // For example, "3" gives 3, while non-numeric text such as "3x" makes toInt throw
            // NumberFormatException.
            return if(this.quantity == "") 0 else this.quantity.toInt()
        }

    companion object CREATOR : Parcelable.Creator<TradeBinderCard> {
        /**
         * Android calls this to rebuild a card from a parcel, and it delegates to the Parcel
         * constructor.
         */
        override fun createFromParcel(parcel: Parcel): TradeBinderCard {
            return TradeBinderCard(parcel)
        }

        override fun newArray(size: Int): Array<TradeBinderCard?> {
            return arrayOfNulls(size)
        }
    }

    enum class CardLocation {HAVE, WANT}
}
