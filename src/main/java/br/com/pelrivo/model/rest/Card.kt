/*
 * Models a card that Gson reads from JSON, using the key in each @SerializedName, and that is
 * passed between Android components as a Parcelable. The layout-aware accessors call isDoubleFace.
 * For transform or modal_dfc cards they read name, type, mana cost and image URLs from the first
 * entry of cardFaces rather than from the top-level fields. getManaCostFormatted splits the chosen
 * mana cost into brace-wrapped symbol tokens, and getValidSets sums up legalities as a
 * comma-separated list. The Parcel constructor reads fields in exactly the order writeToParcel
 * writes them, with an int flag before each nullable nested object or list.
 */
package br.com.pelrivo.model.rest

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.database.IgnoreExtraProperties
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.util.Locale

@IgnoreExtraProperties
class Card(
        @Expose
        @SerializedName("id")
        val id: String? = null,
        @Expose
        @SerializedName("name")
        var name: String = "",
        @Expose
        @SerializedName("mana_cost")
        val manaCost: String? = null,
        @Expose
        @SerializedName("cmc")
        val cmc: Float = 0.0f,
        @Expose
        @SerializedName("type_line")
        val type: String? = null,
        @Expose
        @SerializedName("set")
        val set: String? = null,
        @Expose
        @SerializedName("set_name")
        val setName: String? = null,
        @Expose
        @SerializedName("oracle_text")
        val text: String? = null,
        @Expose
        @SerializedName("collector_number")
        val number: String? = null,
        @Expose
        @SerializedName("image_uris")
        var imageUris: CardImageUris? = null,
        @Expose
        @SerializedName("layout")
        var layout: String? = null,
        @Expose
        @SerializedName("card_faces")
        var cardFaces: List<CardFace>? = null,
        @Expose
        @SerializedName("legalities")
        val legalities: CardLegality? = null,
        @Expose
        @SerializedName("prices")
        val prices: CardPrices? = null,
        @Expose
        @SerializedName("multiverse_ids")
        val multiverseids: List<Int>? = null) : Parcelable {

    /**
     * The layout is lowercased first, so "Transform" also matches. A null layout falls to else and
     * gives false.
     */
    fun isDoubleFace() = when(layout?.lowercase(Locale.getDefault())){
        "transform", "modal_dfc" -> true
        else -> false
    }

    /**
     * When cardFaces is null on a double-faced card, this gives "" rather than the top-level name.
     */
    fun nameByLayout(): String { return if (isDoubleFace()) cardFaces?.first()?.name ?: "" else this.name }

    private fun manaCostByLayout(): String { return if (isDoubleFace()) cardFaces?.first()?.manaCost ?: ""  else this.manaCost ?: "" }

    fun typeByLayout(): String { return if (isDoubleFace()) cardFaces?.first()?.type ?: ""  else this.type ?: "" }


    /**
     * Builds its result from manaCostByLayout, so a double-faced card yields only its front face's
     * symbols.
     */
    fun getManaCostFormatted(): List<String> {
        val manaCost = manaCostByLayout()
        return if (manaCost.isNotBlank()) {
            var manaCostCleaned = manaCost
            // Split cards separate halves with "//". Turning that into "{or}" makes the separator
            // a braced token the regex keeps. For example, "{2}{W} // {1}{U}" yields {2}, {W},
            // {or}, {1}, {U}.
            if (manaCostCleaned.contains("//")) {
                manaCostCleaned = manaCostCleaned.replace("//", "{or}")
            }
            // Hybrid and Phyrexian symbols keep their slash, e.g. {W/U} and {G/P}.
            val regex = Regex("\\{[\\w/]+\\}")
            regex.findAll(manaCostCleaned).mapNotNull { matches ->
                if (matches.groupValues.isNotEmpty()) {
                    // Group 0 is the whole match, braces included, such as "{W/U}".
                    matches.groupValues[0]
                } else {
                    null
                }
            }.toList()
        } else {
            // A blank or missing cost gives an empty list instead of running the regex.
            listOf()
        }
    }

    fun getStableKey(): String {
        // Built from the top-level name, not nameByLayout. Only spaces are replaced. For example,
        // name "Fire Ice" with id "x1" gives "fire_ice_x1", a null id gives "fire_ice_0", and a
        // blank name gives "".
        return if (name.isNotBlank()) {
            "${name.replace(" ", "_").lowercase(Locale.getDefault())}_${this.id ?: "0"}"
        } else {
            ""
        }
    }

    /**
     * Returns 0 when the list is null or empty.
     */
    fun getMultiverseId(): Int = (multiverseids?.firstOrNull() ?: 0)
    
    /**
     * Returns the "normal" size URL, or "" when any link in the chain is null.
     */
    fun getImageUrl(): String =
        if (isDoubleFace()) cardFaces?.first()?.imageUris?.normal ?: ""
        else imageUris?.normal ?: ""

    /**
     * Same face choice as getImageUrl, but returns the art-crop URL.
     */
    fun getImageCroppedUrl(): String =
        if (isDoubleFace()) cardFaces?.first()?.imageUris?.artCrop ?: ""
        else imageUris?.artCrop ?: ""

    /**
     * These four ignore layout: front is the first face and back is the last. A list with a single
     * face returns that face's URL for both.
     */
    fun getImageCroppedUrlFront(): String = cardFaces?.first()?.imageUris?.artCrop ?: ""

    fun getImageCroppedUrlBack(): String = cardFaces?.last()?.imageUris?.artCrop ?: ""

    fun getImageUrlFront(): String = cardFaces?.first()?.imageUris?.normal ?: ""

    fun getImageUrlBack(): String = cardFaces?.last()?.imageUris?.normal ?: ""

    fun getValidSets(): String {
        // Both "legal" and "restricted" count. Formats are added in a fixed order. For example,
        // modern "legal", vintage "restricted" and the rest "not_legal" give "Modern, Vintage".
        // Null legalities give "".
        val list = arrayListOf<String>()
        if (this.legalities?.standard == "legal" || this.legalities?.standard == "restricted") list.add("Standard")
        if (this.legalities?.historic == "legal" || this.legalities?.historic == "restricted") list.add("Historic")
        if (this.legalities?.modern == "legal" || this.legalities?.modern == "restricted") list.add("Modern")
        if (this.legalities?.pioneer == "legal" || this.legalities?.pioneer == "restricted") list.add("Pioneer")
        if (this.legalities?.pauper == "legal" || this.legalities?.pauper == "restricted") list.add("Pauper")
        if (this.legalities?.legacy == "legal" || this.legalities?.legacy == "restricted") list.add("Legacy")
        if (this.legalities?.vintage == "legal" || this.legalities?.vintage == "restricted") list.add("Vintage")
        if (this.legalities?.commander == "legal" || this.legalities?.commander == "restricted") list.add("Commander")
        return if (list.isEmpty()) "" else list.joinToString(", ")
    }

    // region [Parcelable]
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString() ?: "",
        parcel.readString(),
        parcel.readFloat(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else CardImageUris.CREATOR.createFromParcel(parcel),
        parcel.readString(),
        if (parcel.readInt() == 0) null else mutableListOf<CardFace>().apply {
            // The count is read before the faces because writeToParcel writes the size before the
            // elements.
            val size = parcel.readInt()
            repeat(size) {
                add(CardFace.CREATOR.createFromParcel(parcel))
            }
        },
        if (parcel.readInt() == 0) null else CardLegality.CREATOR.createFromParcel(parcel),
        if (parcel.readInt() == 0) null else CardPrices.CREATOR.createFromParcel(parcel),
        if (parcel.readInt() == 0) null else mutableListOf<Int>().apply {
            // Same length-prefixed layout as the faces, read as plain ints.
            val size = parcel.readInt()
            repeat(size) {
                add(parcel.readInt())
            }
        })

    override fun describeContents(): Int = 0

    /**
     * The write order here must match the constructor's read order field by field. Reordering or
     * adding a field on one side only would shift every later read.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(manaCost)
        parcel.writeFloat(cmc)
        parcel.writeString(type)
        parcel.writeString(set)
        parcel.writeString(setName)
        parcel.writeString(text)
        parcel.writeString(number)
        // The 0/1 flag tells the constructor whether a nested object follows, since a null cannot
        // be written as a Parcelable body.
        if (imageUris == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            imageUris!!.writeToParcel(parcel, flags)
        }
        parcel.writeString(layout)
        // Writes the presence flag, then the size, then each face.
        if (cardFaces == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(cardFaces!!.size)
            for (cardFace in cardFaces!!){
                cardFace.writeToParcel(parcel, flags)
            }
        }
        if (legalities == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            legalities.writeToParcel(parcel, flags)
        }
        if (prices == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            prices.writeToParcel(parcel, flags)
        }
        // Uses the same flag-then-size encoding as cardFaces.
        if (multiverseids == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(multiverseids.size)
            for (multiverseId in multiverseids){
                parcel.writeInt(multiverseId)
            }
        }
    }

    /**
     * Naming the companion CREATOR exposes it as the static CREATOR field that Android's Parcel
     * looks up when recreating a Card.
     */
    companion object CREATOR : Parcelable.Creator<Card> {
        override fun createFromParcel(parcel: Parcel): Card = Card(parcel)
        override fun newArray(size: Int): Array<Card?> = arrayOfNulls(size)
    }
    // endregion
}
