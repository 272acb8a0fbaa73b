/*
 * Pairs the cards a user has with the cards a user wants, stored under the haveBinder and
 * wantBinder keys. Parceling writes have and then want as typed lists, and the Parcel constructor
 * reads them back in that order.
 */
package br.com.pelrivo.model.firebase

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.PropertyName

@IgnoreExtraProperties
data class TradeBinder(

        @set:PropertyName("haveBinder")
        @get:PropertyName("haveBinder")
        var have: MutableList<TradeBinderCard>?,

        @set:PropertyName("wantBinder")
        @get:PropertyName("wantBinder")
        var want: MutableList<TradeBinderCard>?

) : Parcelable {

    constructor(parcel: Parcel): this(
            parcel.createTypedArrayList(TradeBinderCard.CREATOR),
            parcel.createTypedArrayList(TradeBinderCard.CREATOR)
    )

    /**
     * Firebase uses this constructor, which starts both lists empty rather than null.
     */
    constructor() : this(
            mutableListOf(),
            mutableListOf()
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeTypedList(have)
        parcel.writeTypedList(want)
    }

    companion object CREATOR : Parcelable.Creator<TradeBinder> {
        override fun createFromParcel(parcel: Parcel): TradeBinder {
            return TradeBinder(parcel)
        }

        override fun newArray(size: Int): Array<TradeBinder?> {
            return arrayOfNulls(size)
        }
    }
}
