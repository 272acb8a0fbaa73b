/*
 * Holds a preview title in three languages, read from and written to Firebase Realtime Database
 * under the keys en, br and es, and passed between Android components as a Parcelable.
 * getByLanguage uses those same keys to pick one text.
 */
package br.com.pelrivo.model.firebase

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.database.Exclude
import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.PropertyName

@IgnoreExtraProperties
data class PreviewTitle(
    @get:PropertyName("en")
    @set:PropertyName("en")
    var english: String? = "",

    @get:PropertyName("br")
    @set:PropertyName("br")
    var portuguese: String? = "",

    @get:PropertyName("es")
    @set:PropertyName("es")
    var spanish: String? = ""
) : Parcelable {

    /**
     * Reads the strings in the order writeToParcel writes them (english, portuguese, spanish). A
     * null read becomes an empty string, so a null field comes back as an empty one.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(english)
        parcel.writeString(portuguese)
        parcel.writeString(spanish)
    }

    override fun describeContents() = 0

    /**
     * Excluded so Firebase does not treat it as a property. Any key other than br, en or es
     * returns an empty string, not null.
     */
    @Exclude
    fun getByLanguage(language: String): String? {
        return when (language) {
            "br" -> {
                portuguese
            }

            "en" -> {
                english
            }

            "es" -> {
                spanish
            }

            else -> ""
        }
    }

    companion object CREATOR : Parcelable.Creator<PreviewTitle> {
        override fun createFromParcel(parcel: Parcel) = PreviewTitle(parcel)
        override fun newArray(size: Int) = arrayOfNulls<PreviewTitle>(size)
    }
}
