/*
 * Models a deck card both as a Firebase Realtime Database record and as an Android Parcelable.
 * When Firebase reads a record, it uses the no-argument constructor and the annotated setters,
 * maps each property to the key named in PropertyName, and drops unknown keys because of
 * IgnoreExtraProperties. writeToParcel and the Parcel constructor walk the same field sequence, so
 * adding or moving a field means changing both together. Card faces travel as a nested typed list
 * of UserDeckCardFace. Members marked Exclude compute display values from the stored fields and
 * are kept out of the database.
 */
package br.com.pelrivo.model.firebase

import android.os.Parcel
import android.os.Parcelable
import br.com.pelrivo.model.general.CompanionCard
import com.google.firebase.database.Exclude
import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.PropertyName
import java.util.Locale

@IgnoreExtraProperties
data class UserDeckCard(
    @get:PropertyName("cardID")
    @set:PropertyName("cardID")
    var id: String,

    @get:PropertyName("cmc")
    @set:PropertyName("cmc")
    var cmc: Int,

    @get:PropertyName("manaCost")
    @set:PropertyName("manaCost")
    var manaCost: String,

    @get:PropertyName("cardType")
    @set:PropertyName("cardType")
    var cardType: String,

    @get:PropertyName("condition")
    @set:PropertyName("condition")
    var condition: String,

    @get:PropertyName("edition")
    @set:PropertyName("edition")
    var setName: String,

    @get:PropertyName("imageCard")
    @set:PropertyName("imageCard")
    var imageURL: String,

    @get:PropertyName("isFoil")
    @set:PropertyName("isFoil")
    var isFoil: Boolean,

    @get:PropertyName("language")
    @set:PropertyName("language")
    var language: String,

    @get:PropertyName("legalitie")
    @set:PropertyName("legalitie")
    var isLegal: Boolean,

    @get:PropertyName("nameOfCard")
    @set:PropertyName("nameOfCard")
    var name: String,

    @get:PropertyName("number")
    @set:PropertyName("number")
    var number: String,

    @get:PropertyName("quantity")
    @set:PropertyName("quantity")
    var quantity: String,

    @get:PropertyName("set")
    @set:PropertyName("set")
    var set: String,

    @get:PropertyName("text")
    @set:PropertyName("text")
    var text: String,

    @get:PropertyName("companion")
    @set:PropertyName("companion")
    var isCompanion: Boolean,

    @get:PropertyName("type")
    @set:PropertyName("type")
    var type: String,

    @get:PropertyName("cardFaces")
    @set:PropertyName("cardFaces")
    var cardFaces: MutableList<UserDeckCardFace>?
) : Parcelable {

    // Reads fields in exactly the order writeToParcel writes them: booleans come back from 1/0
    // ints, null strings become empty, and a face list written as null by writeTypedList comes
    // back as null.
    constructor(parcel: Parcel) : this(
        parcel.readString().orEmpty(),
        parcel.readInt(),
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty(),
        parcel.readInt() == 1,
        parcel.readString().orEmpty(),
        parcel.readInt() == 1,
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty(),
        parcel.readInt() == 1,
        parcel.readString().orEmpty(),
        parcel.createTypedArrayList(UserDeckCardFace.CREATOR)
    )

    // Firebase needs this no-argument constructor to build an instance before calling the setters,
    // and keys missing from a record keep these defaults, so condition stays NM and language stays
    // English.
    constructor() : this(
        id = "",
        cmc = 0,
        manaCost = "",
        cardType = "",
        condition = "NM",
        setName = "",
        imageURL = "",
        isFoil = false,
        language = "English",
        isLegal = false,
        name = "",
        number = "",
        quantity = "",
        set = "",
        text = "",
        isCompanion = false,
        type = "",
        cardFaces = null
    )

    // An empty quantity counts as 0, and any other text that is not a whole number makes toInt
    // throw NumberFormatException.
    @get:Exclude
    val quantityAsInt: Int
        get() {
            return if (quantity == "") 0 else quantity.toInt()
        }

    // Builds a key from the lower-cased name with spaces turned into underscores plus the id, so
    // name Lightning Bolt with id abc gives lightning_bolt_abc, while a blank name gives an empty
    // string. Lower-casing uses the device locale, so the key can differ between locales.
    @Exclude
    fun getStableKey(): String {
        if (name.isBlank()) return ""
        return name.replace(" ", "_").lowercase(Locale.getDefault()) + "_" + id
    }

    // True when CompanionCard.from finds a match for the name upper-cased with the root locale.
    @Exclude
    fun canBeCompanion(): Boolean {
        return CompanionCard.from(name.uppercase(Locale.ROOT)) != null
    }

    // Strips the braces, so {2}{R} becomes 2R, and a blank cost shows as a dash.
    @Exclude
    fun getManaCostFormatted(): String {
        return if (manaCost.isNotBlank()) manaCost.replace("{", "").replace("}", "") else "-"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeInt(cmc)
        parcel.writeString(manaCost)
        parcel.writeString(cardType)
        parcel.writeString(condition)
        parcel.writeString(setName)
        parcel.writeString(imageURL)
        parcel.writeInt(if (isFoil) 1 else 0)
        parcel.writeString(language)
        parcel.writeInt(if (isLegal) 1 else 0)
        parcel.writeString(name)
        parcel.writeString(number)
        parcel.writeString(quantity)
        parcel.writeString(set)
        parcel.writeString(text)
        parcel.writeInt(if (isCompanion) 1 else 0)
        parcel.writeString(type)
        parcel.writeTypedList(cardFaces)
    }

    override fun describeContents(): Int = 0

    enum class CardLocation {
        MAINDECK,
        SIDEBOARD
    }

    // Naming the companion CREATOR gives the class the static CREATOR field Android looks up to
    // rebuild parcels.
    companion object CREATOR : Parcelable.Creator<UserDeckCard> {
        override fun createFromParcel(parcel: Parcel): UserDeckCard {
            return UserDeckCard(parcel)
        }

        override fun newArray(size: Int): Array<UserDeckCard?> {
            return arrayOfNulls(size)
        }
    }
}
