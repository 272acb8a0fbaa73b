/*
 * Models one previewed card from the Firebase Realtime Database and makes it Parcelable. Firebase
 * fills the eight nullable string properties through setters keyed by @PropertyName. The Parcel
 * constructor reads them back in the order writeToParcel writes them. Two @Exclude helpers derive
 * display data: getCardBack maps the rarity to a name, and getManaCostFormatted splits the mana
 * cost into brace symbols and rewrites manaCost as it does so.
 */
package br.com.pelrivo.model.firebase

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.database.Exclude
import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.PropertyName
import java.util.Locale

@IgnoreExtraProperties
data class PreviewCard(
    @get:PropertyName("abilitie") @set:PropertyName("abilitie") var ability: String? = "",
    @get:PropertyName("ilustrator") @set:PropertyName("ilustrator") var illustrator: String? = "",
    @get:PropertyName("image") @set:PropertyName("image") var imageURL: String? = "",
    @get:PropertyName("mana") @set:PropertyName("mana") var manaCost: String? = "",
    @get:PropertyName("name") @set:PropertyName("name") var cardName: String? = "",
    @get:PropertyName("rarity") @set:PropertyName("rarity") var cardRarity: String? = "",
    @get:PropertyName("strength") @set:PropertyName("strength") var cardStrength: String? = "",
    @get:PropertyName("type") @set:PropertyName("type") var cardType: String? = ""
) : Parcelable {
    /**
     * A null read becomes empty text, so a card rebuilt from a parcel holds no null fields.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: ""
    )

    /**
     * The order must match the constructor's reads exactly. Swapping two lines would shift values
     * into the wrong properties.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(ability)
        parcel.writeString(illustrator)
        parcel.writeString(imageURL)
        parcel.writeString(manaCost)
        parcel.writeString(cardName)
        parcel.writeString(cardRarity)
        parcel.writeString(cardStrength)
        parcel.writeString(cardType)
    }

    override fun describeContents(): Int {
        return 0
    }

    @Exclude
    fun getCardBack(): String {
        if (cardRarity == null) {
            return ""
        }
        var cardBack = ""
        // Matching ignores case under the default locale, so "Rare" gives "ic_rare_wc". Any rarity
        // not listed leaves the result as empty text.
        when (cardRarity!!.lowercase(Locale.getDefault())) {
            "common" -> cardBack = "ic_common_wc"
            "uncommon" -> cardBack = "ic_uncommon_wc"
            "rare" -> cardBack = "ic_rare_wc"
            "mythic" -> cardBack = "ic_mythic_wc"
        }
        return cardBack
    }

    @Exclude
    fun getManaCostFormatted(): List<String> {
        if (manaCost == null)
            return listOf()

        var manaCostTemp = manaCost
        // A "//" separator is stored as an {or} symbol
        if (manaCostTemp!!.contains("//")) {
            manaCostTemp = manaCostTemp.replace("//", "{or}")
            // The rewritten text is stored back into manaCost, so later reads, parcels or database
            // writes see {or} in place of //.
            manaCost = manaCostTemp
        }

        val list = mutableListOf<String>()

        // For example, "{1}//{U}" becomes "{1}{or}{U}" and yields ["{1}", "{or}", "{U}"]. Text
        // outside braces is dropped. Hybrid and Phyrexian symbols keep their slash, e.g. {W/U}.
        val regex = "\\{[\\w/]+\\}"
        val matchResultList = Regex(regex).findAll(manaCostTemp)

        // The pattern has no groups, so groupValues[0] is the whole matched symbol.
        matchResultList.forEach {
            if (it.groupValues.isNotEmpty())
                list.add(it.groupValues[0])

        }

        return list

    }

    companion object CREATOR : Parcelable.Creator<PreviewCard> {
        override fun createFromParcel(parcel: Parcel): PreviewCard {
            return PreviewCard(parcel)
        }

        override fun newArray(size: Int): Array<PreviewCard?> {
            return arrayOfNulls(size)
        }
    }
}
