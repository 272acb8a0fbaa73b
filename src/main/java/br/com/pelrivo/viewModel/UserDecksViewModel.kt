/*
 * Keeps the signed-in user's decks in memory and keeps them in step with a remote store through
 * UserDeckData, reporting results to the UI through LiveData flags. list() loads and sorts the
 * decks. Create, duplicate, remove and import change allDecks only after the store call returns
 * true; otherwise they post decksSessionProblem. getDecks applies the optional format filter on
 * each read, and decksAdded is posted after changes so observers read getDecks again. Cover images
 * come from a CardsAPI lookup by card name and are then saved through the store.
 */
package br.com.pelrivo.viewModel

import android.content.Context

import androidx.lifecycle.MutableLiveData

import br.com.pelrivo.data.firebase.UserDeck as UserDeckData
import br.com.pelrivo.model.firebase.Top8Deck
import br.com.pelrivo.model.firebase.UserDeck
import br.com.pelrivo.model.firebase.UserDeckCard
import br.com.pelrivo.model.firebase.UserDeckCardFace
import br.com.pelrivo.model.general.configurations.PatreonTiers
import br.com.pelrivo.model.general.configurations.UserConfiguration
import br.com.pelrivo.data.rest.CardsAPI
import br.com.pelrivo.utils.UserPreferencesUtils

class UserDecksViewModel(context: Context) : BaseViewModel(context) {
    private val userDeckData = UserDeckData()
    private val cardsAPI = CardsAPI()
    /**
     * Unfiltered cache of every deck; list() replaces its whole contents, and the deck limit
     * counts against it.
     */
    private var allDecks = mutableListOf<UserDeck>()
    private var userID: String = ""
    /**
     * An empty list means no filter is active.
     */
    private var selectedFormats: ArrayList<String> = arrayListOf()

    /**
     * Always posted as true: it only tells observers to read getDecks again, after a load, a
     * change or a filter change.
     */
    val decksAdded = MutableLiveData<Boolean>()
    val decksErrorMessage = MutableLiveData<String>()
    val decksSessionProblem = MutableLiveData<Boolean>()
    val loadingVisibility = MutableLiveData<Boolean>()
    val deckImported = MutableLiveData<Boolean>()

    init {
        userID = UserPreferencesUtils(context).getString(UserConfiguration.USER_ID.value)
    }

    fun getDecks(): List<UserDeck> {
        // Example: with selectedFormats ["Modern"], only decks whose format equals "Modern"
        // exactly are returned.
        return if (selectedFormats.size == 0) {
            allDecks
        } else {
            allDecks.filter {
                selectedFormats.contains(it.format)
            }
        }
    }

    fun hasFilters(): Boolean {
        return selectedFormats.size > 0
    }

    // 3 decks without a Patreon tier, 999 for Task Mage, 5 for any other tier
    fun getQuantityDecksLimit(): Int {
        var quantityDecks = 3
        val patreonTier = UserPreferencesUtils(context).getString(UserConfiguration.PATREON_TIER.value)
        // With no tier stored, the limit stays at 3. Example: a stored tier that maps to TASK_MAGE
        // gives 999, and any other tier gives 5.
        if (patreonTier.isNotEmpty()) {
            quantityDecks = when (PatreonTiers.from(patreonTier)) {
                PatreonTiers.TASK_MAGE -> 999
                else -> 5
            }
        }

        return quantityDecks
    }

    fun canImportDeck(): Boolean {
        // Counts all cached decks, whatever the filter. Example: a limit of 3 with 3 decks returns
        // false.
        return allDecks.size < getQuantityDecksLimit()
    }

    fun list() {
        // Stays true until either the success or the error callback posts false.
        loadingVisibility.postValue(true)

        this.userDeckData.list(
            userID = userID,
            callback = { decks ->

                loadingVisibility.postValue(false)

                allDecks.clear()

                decks.forEach {
                    // Sorted once here, before caching, so getDecks returns decks already ordered.
                    it.orderDeckCards()
                }

                allDecks.addAll(decks)

                decksAdded.postValue(true)
            },
            error = {
                loadingVisibility.postValue(false)
                decksErrorMessage.postValue("Ocorreu um erro na listagem de decks.")
            }
        )
    }

    fun createNewDeck(deck: UserDeck) {
        // Runs before the save, so the stored deck carries whatever this call changes.
        deck.fixCardTypesForiOS()

        // The store answers synchronously; on false the deck is not cached.
        if (userDeckData.createNewDeck(userID, deck)) {
            allDecks.add(deck)
            decksAdded.postValue(true)
        } else {
            decksSessionProblem.postValue(true)
        }
    }

    /**
     * The cover is filled in only when none is set and the main deck has cards. The pick is
     * random, and updateDeckCoverPhoto keeps it on the deck, so later saves keep it.
     */
    fun updateDeck(deck: UserDeck) {

        deck.fixCardTypesForiOS()

        // Both calls run before the save, so their changes to the deck are part of what is stored.
        deck.validateRules()

        if (userDeckData.updateDeck(userID, deck)) {
            val mainDeck = deck.mainDeck
            if (mainDeck != null && deck.coverImageURL == "") {
                if (mainDeck.isNotEmpty()) {
                    val randomCard = mainDeck.random()
                    updateDeckCoverPhoto(deck, randomCard)
                }
            }
        } else {
            decksSessionProblem.postValue(true)
        }
    }

    fun duplicate(deck: UserDeck) {
        // The id is blanked so the copy is saved as a new deck. Example: "Burn" becomes "Burn
        // Copy".
        val new = UserDeck()
        new.canExport = deck.canExport
        new.id = ""
        new.coverImageURL = deck.coverImageURL
        new.name = deck.name + " Copy"
        new.format = deck.format
        new.isValid = deck.isValid
        new.companion = deck.companion

        // Each list is copied into a new ArrayList, so adding or removing cards in the copy leaves
        // the original's lists alone. The card objects are shared, and a null list stays null.
        deck.notes?.let { notes ->
            new.notes = arrayListOf()
            new.notes?.addAll(notes)
        }

        deck.mainDeck?.let { mainDeck ->
            new.mainDeck = arrayListOf()
            new.mainDeck?.addAll(mainDeck)
        }

        deck.sideboard?.let { sideboard ->
            new.sideboard = arrayListOf()
            new.sideboard?.addAll(sideboard)
        }

        // Goes through createNewDeck, so the same preparation and failure handling apply. The deck
        // limit is not checked here.
        createNewDeck(new)
    }

    fun removeDeck(deck: UserDeck) {
        if (userDeckData.removeDeck(userID, deck)) {
            // On success the deck is removed from the cache by equality.
            allDecks.remove(deck)
            decksAdded.postValue(true)
        } else {
            decksSessionProblem.postValue(true)
        }
    }

    fun updateDeckCoverPhoto(deck: UserDeck, card: UserDeckCard) {
        // Asynchronous: the cover changes only in the success callback. Empty or failed lookups
        // leave the cover as it was.
        cardsAPI.getCard(
            name = card.name,
            callbackSuccess = {
                deck.coverImageURL = it.getImageCroppedUrl()
                if (!userDeckData.updateDeckCoverPhoto(userID, deck, it.getImageCroppedUrl())) {
                    // The local deck already holds the new URL even when the remote write fails.
                    decksSessionProblem.postValue(true)
                }
            },
            callbackEmpty = {

            },
            callbackError = {
            }
        )
    }

    fun filterByFormat(selectedFormats: ArrayList<String>) {
        // Keeps the caller's list itself, not a copy.
        this.selectedFormats = selectedFormats
        decksAdded.postValue(true)
    }

    fun clearFilter() {
        selectedFormats.clear()
        decksAdded.postValue(true)
    }

    // Lands first sorted by name, then the other cards sorted by type and name
    private fun UserDeck.orderDeckCards() {
        // A null main deck or sideboard is skipped. Example: spells with cardType "Instant" come
        // before "Sorcery", and cards with the same type are ordered by name.
        this.mainDeck?.let { mainDeck ->
            val mainDeckLands = this.getMaindeckLands().sortedWith(compareBy { it.name }).toMutableList()
            val mainDeckSpells = this.getMaindeckNonLands().sortedWith(compareBy({ it.cardType }, { it.name })).toMutableList()

            // Clearing and refilling keeps the same list object, so existing references to it see
            // the new order.
            mainDeck.clear()

            mainDeck.addAll(mainDeckLands)
            mainDeck.addAll(mainDeckSpells)
        }

        this.sideboard?.let { sideboard ->
            val sideboardLands = this.getSideboardLands().sortedWith(compareBy { it.name }).toMutableList()
            val sideboardSpells = this.getSideboardNonLands().sortedWith(compareBy({ it.cardType }, { it.name })).toMutableList()

            sideboard.clear()
            sideboard.addAll(sideboardLands)
            sideboard.addAll(sideboardSpells)
        }
    }

    fun importDeck(top8Deck: Top8Deck) {
        val deck = UserDeck()
        deck.format = top8Deck.format
        deck.name = top8Deck.name
        // Both lists start non-null so the add calls below always take effect.
        deck.mainDeck = arrayListOf()
        deck.sideboard = arrayListOf()

        // Each imported card gets fixed values: condition "NM", English, not foil and legal. Its
        // image comes from Gatherer by multiverse ID, and its quantity is turned into a string.
        top8Deck.mainDeck?.forEach { cardTop8Deck ->
            deck.mainDeck?.add(
                UserDeckCard(
                    id = cardTop8Deck.multiverseID.toString(),
                    cmc = cardTop8Deck.cmc,
                    manaCost = cardTop8Deck.manaCost,
                    cardType = cardTop8Deck.type,
                    condition = "NM",
                    setName = cardTop8Deck.setName,
                    imageURL = "https://gatherer.wizards.com/Handlers/Image.ashx?multiverseid=${cardTop8Deck.multiverseID}&type=card",
                    isFoil = false,
                    language = "English",
                    isLegal = true,
                    name = cardTop8Deck.name,
                    number = cardTop8Deck.number,
                    quantity = cardTop8Deck.quantity.toString(),
                    set = cardTop8Deck.set,
                    text = cardTop8Deck.text,
                    isCompanion = cardTop8Deck.isCompanion,
                    type = "MainDeck",
                    cardFaces = arrayListOf<UserDeckCardFace>().apply {
                        cardTop8Deck.cardFaces?.forEach { cardFace ->
                            this.add(
                                UserDeckCardFace(
                                    cardFace.name,
                                    cardFace.manaCost,
                                    cardFace.originalType,
                                    cardFace.text
                                )
                            )
                        }
                    }
                )
            )
        }

        // If more than one sideboard card is marked as companion, the last one wins.
        top8Deck.sideboard?.forEach { cardTop8Deck ->
            if (cardTop8Deck.isCompanion) {
                deck.companion = cardTop8Deck.name
            }

            deck.sideboard?.add(
                UserDeckCard(
                    id = cardTop8Deck.multiverseID.toString(),
                    cmc = cardTop8Deck.cmc,
                    manaCost = cardTop8Deck.manaCost,
                    cardType = cardTop8Deck.type,
                    condition = "NM",
                    setName = cardTop8Deck.setName,
                    imageURL = "https://gatherer.wizards.com/Handlers/Image.ashx?multiverseid=${cardTop8Deck.multiverseID}&type=card",
                    isFoil = false,
                    language = "English",
                    isLegal = true,
                    name = cardTop8Deck.name,
                    number = cardTop8Deck.number,
                    quantity = cardTop8Deck.quantity.toString(),
                    set = cardTop8Deck.set,
                    text = cardTop8Deck.text,
                    isCompanion = cardTop8Deck.isCompanion,
                    type = "SideBoard",
                    cardFaces = arrayListOf<UserDeckCardFace>().apply {
                        cardTop8Deck.cardFaces?.forEach { cardFace ->
                            this.add(
                                UserDeckCardFace(
                                    cardFace.name,
                                    cardFace.manaCost,
                                    cardFace.originalType,
                                    cardFace.text
                                )
                            )
                        }

                    }
                )
            )
        }

        // A cover from the card's Gatherer image is set before the save, so the stored deck has
        // one at once.
        deck.mainDeck?.let { mainDeck ->
            if (mainDeck.isNotEmpty()) {
                deck.coverImageURL = mainDeck.random().imageURL
            }
        }

        // The deck limit is not checked here.
        if (userDeckData.createNewDeck(userID, deck)) {
            deck.mainDeck?.let {
                if (it.isNotEmpty()) {
                    // A second random pick, made after the save, may replace that cover with a
                    // cropped image from CardsAPI. The two picks may differ.
                    updateDeckCoverPhoto(deck, it.random())
                }
            }

            allDecks.add(deck)
            // Signals through deckImported rather than decksAdded.
            deckImported.postValue(true)
        } else {
            decksSessionProblem.postValue(true)
        }
    }
}
