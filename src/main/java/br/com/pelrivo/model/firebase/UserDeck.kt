/*
 * Models a user's deck as it is stored in the Firebase Realtime Database and passed between
 * Android components as a Parcelable. The annotated constructor properties map to the stored keys,
 * while every helper method carries @Exclude so the database mapping does not treat it as a
 * property. Card data lives in the nullable mainDeck and sideboard lists. The counting, filtering,
 * export and validation methods read those lists, and the add and companion methods change them in
 * place. validateRules is the only helper that sets isValid, combining legality, per-format
 * totals, copy limits and the rule of whichever companion is flagged in the sideboard.
 */
package br.com.pelrivo.model.firebase

import android.os.Parcel
import android.os.Parcelable
import br.com.pelrivo.model.general.CompanionCard
import com.google.firebase.database.Exclude
import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.PropertyName

/**
 * Several Kotlin names differ from their stored keys: id is stored as deckID, coverImageURL as
 * deckImage, name as decksName and format as formato. IgnoreExtraProperties makes the mapper skip
 * stored keys that have no matching property.
 */
@IgnoreExtraProperties
data class UserDeck(
    @get:PropertyName("canExport")
    @set:PropertyName("canExport")
    var canExport: Boolean,
    @get:PropertyName("deckID")
    @set:PropertyName("deckID")
    var id: String,
    @get:PropertyName("deckImage")
    @set:PropertyName("deckImage")
    var coverImageURL: String,
    @get:PropertyName("decksName")
    @set:PropertyName("decksName")
    var name: String,
    @get:PropertyName("formato")
    @set:PropertyName("formato")
    var format: String,
    @get:PropertyName("isValid")
    @set:PropertyName("isValid")
    var isValid: Boolean,
    @get:PropertyName("notes")
    @set:PropertyName("notes")
    var notes: MutableList<UserDeckNote>?,
    @get:PropertyName("mainDeck")
    @set:PropertyName("mainDeck")
    var mainDeck: MutableList<UserDeckCard>?,
    @get:PropertyName("sideboard")
    @set:PropertyName("sideboard")
    var sideboard: MutableList<UserDeckCard>?,
    @get:PropertyName("companion")
    @set:PropertyName("companion")
    var companion: String
) : Parcelable {
    /**
     * Reads fields in exactly the order writeToParcel writes them, so a change on one side must be
     * mirrored on the other. Booleans travel as 1 or 0, a null string falls back to an empty
     * string, and a list written as null comes back as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt() == 1,
        parcel.readString()?: "",
        parcel.readString()?: "",
        parcel.readString()?: "",
        parcel.readString()?: "",
        parcel.readInt() == 1,
        parcel.createTypedArrayList(UserDeckNote.CREATOR),
        parcel.createTypedArrayList(UserDeckCard.CREATOR),
        parcel.createTypedArrayList(UserDeckCard.CREATOR),
        parcel.readString()?: ""
    )

    /**
     * Firebase's class mapping builds objects through a no-argument constructor and then fills
     * each property from its stored key; the lists start null, so every list method here has to
     * handle null.
     */
    constructor() : this(false, "", "", "", "", false, null, null, null, "")

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (canExport) 1 else 0)
        parcel.writeString(id)
        parcel.writeString(coverImageURL)
        parcel.writeString(name)
        parcel.writeString(format)
        parcel.writeInt(if (isValid) 1 else 0)
        // writeTypedList accepts null, which keeps the null-versus-empty difference of the three
        // lists across the parcel.
        parcel.writeTypedList(notes)
        parcel.writeTypedList(mainDeck)
        parcel.writeTypedList(sideboard)
        parcel.writeString(companion)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Builds a flat mixed list: a String header, then a Pair of location and card for each entry
     * in that section. A null or empty section contributes nothing, not even its header; for
     * example two main entries and an empty sideboard give ["Maindeck", Pair(MAINDECK, a),
     * Pair(MAINDECK, b)].
     */
    @Exclude
    fun listAllCards(): MutableList<Any>{
        var allCards: MutableList<Any> = mutableListOf()

        if (mainDeck != null && mainDeck!!.size > 0) {
            allCards.add("Maindeck")

            for (card in mainDeck!!) {
                allCards.add(Pair(UserDeckCard.CardLocation.MAINDECK, card))
            }
        }

        if (sideboard != null && sideboard!!.size > 0) {
            allCards.add("Sideboard")

            for (card in sideboard!!) {
                allCards.add(Pair(UserDeckCard.CardLocation.SIDEBOARD, card))
            }
        }


        return allCards
    }

    /**
     * Sums copies, not entries: entries with quantity "4" and "3" count 7. Quantities are strings,
     * so a non-numeric value makes toInt throw NumberFormatException here and in every other
     * counting method.
     */
    @Exclude
    fun quantityCards(): Int {
        return mainDeckQuantityCards() + sideboardQuantityCards()
    }

    @Exclude
    fun mainDeckQuantityCards(): Int {
        var quantity: Int = 0

        if (mainDeck != null) {
            for (card in mainDeck!!) {
                quantity += card.quantity.toInt()
            }
        }

        return quantity
    }

    @Exclude
    fun sideboardQuantityCards(): Int {
        var quantity: Int = 0

        if (sideboard != null) {
            for (card in sideboard!!) {
                quantity += card.quantity.toInt()
            }
        }

        return quantity
    }

    /**
     * Merges into the last entry matching on name, foil flag and set by adding the quantities as
     * text, e.g. "2" plus "3" stores "5" on the existing object; otherwise appends the card
     * itself. With a null mainDeck nothing changes.
     */
    @Exclude
    fun addToMainDeck(card: UserDeckCard) {

        val cardExists = mainDeck?.findLast { it.name == card.name && it.isFoil == card.isFoil && it.set == card.set }

        if (cardExists == null) {
            mainDeck?.add(card)
        } else {
            val updatedQuantity = cardExists.quantity.toInt() + card.quantity.toInt()

            cardExists.quantity = updatedQuantity.toString()
        }
    }

    /**
     * Same merge as addToMainDeck, but the match also needs the same companion flag, so a
     * companion copy and an ordinary copy of one printing stay separate entries.
     */
    @Exclude
    fun addToSideboard(card: UserDeckCard) {

        val cardExists = sideboard?.findLast { it.name == card.name && it.isCompanion == card.isCompanion && it.isFoil == card.isFoil && it.set == card.set }

        if (cardExists == null) {
            sideboard?.add(card)
        } else {
            val updatedQuantity = cardExists.quantity.toInt() + card.quantity.toInt()

            cardExists.quantity = updatedQuantity.toString()
        }
    }

    /**
     * Clears both the name and every sideboard flag; hasCompanion and validateRules read only the
     * flags, so clearing just the name would leave the deck treated as having a companion.
     */
    @Exclude
    fun removeCompanion() {
        companion = ""

        if (sideboard != null) {
            for (card in sideboard!!) {
                card.isCompanion = false
            }
        }
    }

    /**
     * Stores its verdict in isValid instead of returning it. With a companion flagged, that
     * companion's rule replaces the plain total and copy checks.
     */
    @Exclude
    fun validateRules() {
        if (hasCompanion()) {
            var companionInDeck = ""

            sideboard?.let {
                // The first flagged sideboard card picks the rule; the companion string field is
                // not consulted.
                companionInDeck = it.firstOrNull { companion -> companion.isCompanion }?.name ?: ""
            }

            // Any result not listed below falls to else, which leaves the deck invalid.
            val companionRule = when(CompanionCard.from(companionInDeck)) {
                CompanionCard.YORION -> validateYorionRule()
                CompanionCard.LURRUS -> validateLurrusRule()
                CompanionCard.ZIRDA -> validateZirdaRule()
                CompanionCard.KAHEERA -> validateKaheeraRule()
                CompanionCard.JEGANTHA -> validateJeganthaRule()
                CompanionCard.KERUGA -> validateKerugaRule()
                CompanionCard.OBOSH -> validateOboshRule()
                CompanionCard.GYRUDA -> validateGyrudaRule()
                CompanionCard.UMORI -> validateUmoriRule()
                CompanionCard.LUTRI -> validateLutriRule()
                else -> false
            }

            // Every companion rule also applies validateQuantityCards itself, and every one except
            // Yorion validateTotalCards.
            isValid = validateLegality() && companionRule
        } else {
            isValid = validateLegality() && validateTotalCards() && validateQuantityCards()
        }
    }

    /**
     * Counts land copies in both lists. A card is a land when its lowercased type contains "land"
     * or "snow-covered"; the same test splits lands from nonlands in the four list helpers and in
     * validateQuantityCards.
     */
    @Exclude
    fun getQuantityLands(): Int {
        var total = 0

        for (card in getMaindeckLands()) {
            total += card.quantity.toInt()
        }

        for (card in getSideboardLands()) {
            total += card.quantity.toInt()
        }

        return total
    }

    /**
     * Only the main deck is counted here and in getQuantityNonCreatures; sideboard creatures are
     * ignored.
     */
    @Exclude
    fun getQuantityCreatures(): Int {
        var total = 0

        val cards = mainDeck?.filter { it.cardType.lowercase().contains("creature") }

        if (cards != null) {
            for (card in cards) {
                total += card.quantity.toInt()
            }
        }

        return total
    }

    @Exclude
    fun getQuantityNonCreatures(): Int {
        var total = 0

        // A creature land counts in getQuantityCreatures and in getQuantityLands, but never here.
        val cards = mainDeck?.filter { !it.cardType.lowercase().contains("creature") && !it.cardType.lowercase().contains("land") && !it.cardType.lowercase().contains("snow-covered") }

        if (cards != null) {
            for (card in cards) {
                total += card.quantity.toInt()
            }
        }

        return total
    }

    /**
     * Each of these four helpers returns an empty list when its source list is null, so callers
     * never receive null.
     */
    @Exclude
    fun getMaindeckLands(): List<UserDeckCard> {

        return mainDeck?.filter { it.cardType.lowercase().contains("land") || it.cardType.lowercase().contains("snow-covered") } ?: listOf()
    }

    @Exclude
    fun getMaindeckNonLands(): List<UserDeckCard> {

        return mainDeck?.filter { !it.cardType.lowercase().contains("land") && !it.cardType.lowercase().contains("snow-covered") } ?: listOf()
    }

    @Exclude
    fun getSideboardLands(): List<UserDeckCard> {

        return sideboard?.filter { it.cardType.lowercase().contains("land") || it.cardType.lowercase().contains("snow-covered") } ?: listOf()
    }

    @Exclude
    fun getSideboardNonLands(): List<UserDeckCard> {

        return sideboard?.filter { !it.cardType.lowercase().contains("land") && !it.cardType.lowercase().contains("snow-covered") } ?: listOf()
    }

    /**
     * A null main deck fails, a null sideboard passes, and one entry with isLegal false in either
     * list fails the whole deck.
     */
    @Exclude
    private fun validateLegality(): Boolean {
        if (mainDeck == null) {
            return false
        }

        if (mainDeck?.filter { !it.isLegal }?.firstOrNull() != null) {
            return false
        }

        if (sideboard?.filter { !it.isLegal }?.firstOrNull() != null) {
            return false
        }

        return true
    }

    /**
     * A format found in none of the lists below passes with any count, as long as mainDeck is
     * non-null.
     */
    @Exclude
    private fun validateTotalCards(): Boolean {
        var mainDeckTotal = 0
        var sideboardTotal = 0

        mainDeck?.let {
            for (card in it) {
                mainDeckTotal += card.quantity.toInt()
            }
        } ?: return false

        // This comparison is case-sensitive, so only exactly "Limited" gets the 40-copy minimum,
        // while the lists below compare the lowercased format.
        if (format == "Limited" && mainDeckTotal < 40) {
            return false
        }

        // These formats need a non-null sideboard, exactly 60 main-deck copies and at most 15
        // sideboard copies; braw is listed here and also gets the singleton rule in
        // validateQuantityCards.
        val defaultFormats = arrayOf("standard", "modern", "legacy", "pauper", "vintage", "pioneer", "braw", "historic")

        if (defaultFormats.contains(format.lowercase())) {
            sideboard?.let {
                for (card in it) {
                    sideboardTotal += card.quantity.toInt()
                }
            } ?: return false

            if (mainDeckTotal != 60) {
                return false
            }

            if (sideboardTotal > 15) {
                return false
            }
        }

        val commanderFormats = arrayOf("commander", "duel commander")

        // Commander formats need exactly 100 main-deck copies; the sideboard is not counted.
        if (commanderFormats.contains(format.lowercase()) && mainDeckTotal != 100) {
            return false
        }

        return true
    }

    @Exclude
    private fun validateYorionRule(): Boolean {
        var sideboardTotal = 0

        sideboard?.let {
            for (card in it) {
                sideboardTotal += card.quantity.toInt()
            }
        } ?: return false

        // Yorion needs at least 80 main and exactly 15 sideboard cards, and the copy limit. It
        // skips the format totals.
        return mainDeckQuantityCards() >= 80 && sideboardTotal == 15 && validateQuantityCards()
    }

    @Exclude
    private fun validateLurrusRule(): Boolean {
        mainDeck?.let {
            // Every permanent card is checked, lands included. Any one with cmc above 2 fails;
            // instants and sorceries are exempt.
            val nonCompliant = it.filter { card -> card.cmc > 2 && !card.cardType.lowercase().contains("instant") && !card.cardType.lowercase().contains("sorcery") }

            if (nonCompliant.isNotEmpty()) {
                return false
            }
        } ?: return false

        return validateQuantityCards() && validateTotalCards()
    }

    @Exclude
    private fun validateZirdaRule(): Boolean {
        mainDeck?.let {
            // This compares the whole lowercased type for equality, so only cards typed exactly
            // "instant" or "sorcery" are exempt, and every other card, lands included, needs {T}
            // in its text.
            val nonCompliant = it.filter { card -> card.cardType.lowercase() != "sorcery" && card.cardType.lowercase() != "instant" }
            val tapCompliant = nonCompliant.count { card -> card.text.contains("{T}") }

            if (nonCompliant.size != tapCompliant) {
                return false
            }
        } ?: return false

        return validateQuantityCards() && validateTotalCards()
    }

    @Exclude
    private fun validateKaheeraRule(): Boolean {
        // Only main-deck creatures are checked, and each type must contain one of the five listed
        // words. A null main deck returns true here, but the deck still ends invalid because
        // validateLegality fails on it.
        val cards = mainDeck?.filter { it.cardType.lowercase().contains("creature") } ?: return true

        val compliant = cards.count {
            (it.cardType.lowercase().contains("cat") ||
            it.cardType.lowercase().contains("elemental") ||
            it.cardType.lowercase().contains("nightmare") ||
            it.cardType.lowercase().contains("dinosaur") ||
            it.cardType.lowercase().contains("beast"))
        }

        // With no creatures both counts are 0, so this part passes.
        return cards.size == compliant && validateQuantityCards() && validateTotalCards()
    }

    @Exclude
    private fun validateJeganthaRule(): Boolean {
        mainDeck?.let {
            // matches mana costs in which no symbol appears twice
            val regexColors = Regex("^((.)(?!(.*\\2)))+\$")
            // Every main-deck entry, lands included, must match; the + needs at least one
            // character, so an empty formatted cost does not match.
            val matchColors = it.count { card -> regexColors.containsMatchIn(card.getManaCostFormatted()) }
            return it.size == matchColors && validateQuantityCards() && validateTotalCards()
        }

        return false
    }

    @Exclude
    private fun validateKerugaRule(): Boolean {
        mainDeck ?: return false

        val notLands = getMaindeckNonLands()
        // Keruga fails if any nonland card has cmc below 3.
        val cmc3 = notLands.filter { it.cmc < 3 }

        return cmc3.isEmpty() && validateQuantityCards() && validateTotalCards()
    }

    @Exclude
    private fun validateOboshRule(): Boolean {
        mainDeck ?: return false

        val notLands = getMaindeckNonLands()
        // Obosh rejects nonland cards with even cmc, including cmc 0.
        val oddCMC = notLands.filter { it.cmc % 2 == 0 }

        return oddCMC.isEmpty() && validateQuantityCards() && validateTotalCards()
    }

    @Exclude
    private fun validateGyrudaRule(): Boolean {
        mainDeck ?: return false

        val notLands = getMaindeckNonLands()
        // Gyruda rejects nonland cards with odd cmc.
        val oddCMC = notLands.filter { it.cmc % 2 != 0 }

        return oddCMC.isEmpty() && validateQuantityCards() && validateTotalCards()
    }

    @Exclude
    private fun validateUmoriRule(): Boolean {
        mainDeck ?: return false

        val notLands = getMaindeckNonLands()
        val types = listOf("artifact", "creature", "enchantment", "planeswalker", "sorcery", "instant")

        // every nonland card has to share at least one of these types
        val typeCounts = types.map { type -> notLands.count { it.cardType.lowercase().contains(type) } }

        // Passes when one single type word appears in every nonland card: 10 nonland cards that
        // are all creatures, three also artifacts, give a creature count of 10 and match. With no
        // nonland cards every count is 0 and matches size 0.
        return typeCounts.contains(notLands.size) && validateQuantityCards() && validateTotalCards()
    }

    @Exclude
    private fun validateLutriRule(): Boolean {
        mainDeck ?: return false

        // The test is per entry, so one name split over two entries of quantity 1 passes this
        // filter; validateQuantityCards still applies the format's own limit afterwards.
        val notLands = getMaindeckNonLands().filter { it.quantity.toInt() > 1 }

        return notLands.isEmpty() && validateQuantityCards() && validateTotalCards()
    }

    @Exclude
    private fun validateQuantityCards(): Boolean {
        // Local copies keep the null checks below valid for the rest of the method, since the
        // properties are mutable.
        val mainDeck = mainDeck
        val sideboard = sideboard

        // Unlike validateTotalCards, braw is absent here and is handled by the singleton branch
        // below.
        val isStandardFormat = arrayOf("standard", "modern", "legacy", "pauper", "vintage", "pioneer", "historic").contains(format.lowercase())
        if (isStandardFormat) {
            if (mainDeck == null || sideboard == null) {
                return false
            }

            // Copies are summed by name across both lists, ignoring set and foil and skipping
            // lands: 3 main-deck plus 2 sideboard copies make 5, which exceeds 4 and fails.
            val cardCount = mutableMapOf<String,Int>()

            mainDeck?.forEach { card ->
                val isLand = card.cardType.lowercase().contains("land") || card.cardType.lowercase().contains("snow-covered")

                if (!isLand) {
                    val cardCheck = cardCount[card.name]

                    if (cardCheck == null) {
                        cardCount[card.name] = card.quantity.toInt()
                    }else {
                        val newQuantity = cardCheck + card.quantity.toInt()
                        cardCount[card.name] = newQuantity
                    }
                }
            }

            sideboard?.forEach { card ->
                val isLand = card.cardType.lowercase().contains("land") || card.cardType.lowercase().contains("snow-covered")

                if (!isLand) {
                    val cardCheck = cardCount[card.name]

                    if (cardCheck == null) {
                        cardCount[card.name] = card.quantity.toInt()
                    }else {
                        val newQuantity = cardCheck + card.quantity.toInt()
                        cardCount[card.name] = newQuantity
                    }
                }
            }

            if (cardCount.values.find { it > 4 } != null) {
                return false
            }
        }

        if (arrayOf("commander", "duel commander", "braw").contains(format.lowercase())) {
            if (mainDeck == null) {
                return false
            }

            // The first main-deck card whose type contains "legendary creature" only proves a
            // commander is present; it is still counted in the singleton check.
            val commander = mainDeck?.find { it.cardType.lowercase().contains("legendary creature") }

            if (commander == null) {
                return false
            }

            // Only the main deck is counted, and any nonland name totalling more than one fails,
            // so a single entry with quantity "2" is enough.
            val cardCount = mutableMapOf<String,Int>()

            mainDeck?.forEach { card ->
                val isLand = card.cardType.lowercase().contains("land") || card.cardType.lowercase().contains("snow-covered")

                if (!isLand) {
                    val cardCheck = cardCount[card.name]

                    if (cardCheck == null) {
                        cardCount[card.name] = card.quantity.toInt()
                    }else {
                        val newQuantity = cardCheck + card.quantity.toInt()
                        cardCount[card.name] = newQuantity
                    }
                }
            }

            if (cardCount.values.find { it > 1 } != null) {
                return false
            }
        }

        return true
    }

    /**
     * Writes one "quantity name" line per entry under a Deck header, then a blank line and a
     * Sideboard section only when the sideboard has entries: main 4 A and sideboard 2 B give
     * "Deck\n4 A\n\nSideboard\n2 B\n". A null main deck yields null.
     */
    @Exclude
    fun exportToArena(): String? {
        var export = "Deck\n"
        mainDeck?.let {
            for (card in it) {
                export += "${card.quantity} ${card.name}\n"
            }
        } ?: return null

        if (sideboard != null && sideboard!!.size > 0) {
            export += "\nSideboard\n"

            for (card in sideboard!!) {
                export += "${card.quantity} ${card.name}\n"
            }
        }

        return export
    }

    /**
     * Same lines as exportToArena but with no Deck header and no blank line, so that deck gives "4
     * A\nSideboard\n2 B\n".
     */
    @Exclude
    fun exportToMOL(): String? {
        var export = ""
        mainDeck?.let {
            for (card in it) {
                export += "${card.quantity} ${card.name}\n"
            }
        } ?: return null

        if (sideboard != null && sideboard!!.size > 0) {
            export += "Sideboard\n"

            for (card in sideboard!!) {
                export += "${card.quantity} ${card.name}\n"
            }
        }

        return export
    }

    /**
     * A null sideboard gives false; the companion string field plays no part.
     */
    @Exclude
    fun hasCompanion(): Boolean {
        return sideboard?.find { it.isCompanion } != null
    }

    /**
     * Overwrites each card's type with the fixed label of its list; cardType, which every filter
     * above reads, is left unchanged.
     */
    @Exclude
    fun fixCardTypesForiOS() {
        mainDeck?.forEach { it.type = "MainDeck" }
        sideboard?.forEach { it.type = "SideBoard" }
    }

    /**
     * The Parcelable contract uses this CREATOR to rebuild a UserDeck through the parcel
     * constructor; newArray only allocates an array of nulls of the given size.
     */
    companion object CREATOR : Parcelable.Creator<UserDeck> {
        override fun createFromParcel(parcel: Parcel): UserDeck {
            return UserDeck(parcel)
        }

        override fun newArray(size: Int): Array<UserDeck?> {
            return arrayOfNulls(size)
        }
    }
}
