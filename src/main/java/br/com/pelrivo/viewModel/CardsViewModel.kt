/*
 * Keeps the card lists behind several screens and publishes them through LiveData: a random-card
 * feed, one result list shared by name searches and set loading, and a spoiler list read from
 * Spoiler. Requests go through CardsAPI with callbacks. Success handlers drop cards without an
 * image URL, replace the stored list on page 1, append on later pages, and then post the list.
 * Navigation methods step an index through the set list or the spoiler list with wraparound, and
 * publish the chosen card through currentCard and selectedCard. Each index stays null, so stepping
 * does nothing, until loadCardsOfSet or loadSpoiler has set it.
 */
package br.com.pelrivo.viewModel

import android.content.Context

import androidx.lifecycle.MutableLiveData

import br.com.pelrivo.data.firebase.Spoiler
import br.com.pelrivo.data.rest.CardsAPI
import br.com.pelrivo.model.firebase.SpoilerCard
import br.com.pelrivo.model.general.configurations.UserConfiguration
import br.com.pelrivo.model.rest.Card
import br.com.pelrivo.utils.UserPreferencesUtils

class CardsViewModel(context: Context) : BaseViewModel(context) {

    /**
     * The first Spoiler returned to loadSpoiler; it is null before that load or after a failed
     * one, and then every spoiler navigation method does nothing.
     */
    private var spoiler: br.com.pelrivo.model.firebase.Spoiler? = null

    private val spoilersData: Spoiler = Spoiler()
    private val cardsAPI: CardsAPI = CardsAPI()

    /**
     * Query of the last searchCards call, reused by searchCardsPagination to request later pages.
     */
    private var currentSearchQuery: String = ""
    /**
     * Page of the last name-search request: searchCards resets it to 1, and searchCardsPagination
     * increments it before each request, even one that then fails.
     */
    private var lastPage = 0
    /**
     * Page counter for the random feed: 1 after loadRandomCards, then 2, 3 and so on with each
     * loadMoreRandomCards.
     */
    private var lastRandomPage = 0

    private var randomCardList: MutableList<Card>? = null
    /**
     * Shared by searchCards, getCardsOfSet and loadCardsOfSet: each page-1 success replaces it and
     * later pages append to it, while searchCardsLocally and the set navigation read it; null
     * means nothing is loaded or it was cleared.
     */
    private var resultCardList: MutableList<Card>? = null

    val randomListFilled = MutableLiveData<List<Card>>()
    val randomListUpdated = MutableLiveData<List<Card>>()
    val resultSearch = MutableLiveData<List<Card>>()
    val resultSearchLocally = MutableLiveData<List<Card>>()
    val selectedCard = MutableLiveData<Card?>()
    val apiError = MutableLiveData<Boolean>()
    val apiEmptyResponse = MutableLiveData<Boolean>()

    /**
     * Set by set and spoiler navigation and by getCardByName; loadCardsOfSet sets it without
     * posting to selectedCard.
     */
    var currentCard: Card? = null
        private set

    /**
     * False for both a null list and an empty one.
     */
    fun isShowingResultSearch(): Boolean = !resultCardList.isNullOrEmpty()

    /**
     * Besides ending the result view, a null list makes showNextSetCard do nothing and lets
     * showPreviousSetCard step through the spoilers instead.
     */
    fun clearResultSearch() {
        resultCardList = null
    }

    // Last search result list
    val searchResultCards: MutableList<Card>?
        get() {
            // Returns the field itself, so the caller also sees cards that pagination appends
            // later.
            return resultCardList
        }

    fun showCachedRandomCards() {
        // Posts null if loadRandomCards has not yet succeeded.
        randomListFilled.postValue(randomCardList)
    }

    /**
     * Only the first spoiler is kept. The index is -1 when the name is not among its visible
     * cards, and the next and previous methods treat -1 as lying just before the first card.
     */
    fun loadSpoiler(currentSpoilerCardName: String) {
        spoilersData.list(
            callback = { spoilers ->
                spoiler = spoilers.first()
                indexOfCurrentSpoilerCard = getSpoilerCards()?.indexOfFirst { it.name == currentSpoilerCardName }
            },
            error = { spoiler = null }
        )
    }

    /**
     * Loads every page of the set, one after another, then points indexOfCurrentSetCard at the
     * card named currentCardName so the set navigation starts from it; nothing is posted, and
     * empty or failed pages end the load silently.
     */
    fun loadCardsOfSet(set: String, currentCardName: String) {
        cardsAPI.getCardsOfSet(
            name = set,
            page = 1,
            callbackSuccess = { cards, hasNextPage ->
                resultCardList = removeItemsWithoutImage(cards).toMutableList()
                if (hasNextPage)
                    loadCardsOfSetAtPage(set, 2, currentCardName)
                else {
                    indexOfCurrentSetCard = resultCardList?.indexOfFirst { it.name == currentCardName }

                    // Only a found name (index 0 or more) sets currentCard; -1 leaves it
                    // unchanged.
                    if (indexOfCurrentSetCard != null && indexOfCurrentSetCard!! >= 0)
                        currentCard = resultCardList?.get(indexOfCurrentSetCard!!)
                }
            },
            callbackEmpty = { },
            callbackError = { })
    }

    /**
     * Appends one page and recurses with page + 1 while hasNextPage holds; if the list was cleared
     * meanwhile, the appends do nothing.
     */
    private fun loadCardsOfSetAtPage(set: String, page: Int, currentCardName: String) {
        cardsAPI.getCardsOfSet(
            name = set,
            page = page,
            callbackSuccess = { cards, hasNextPage ->
                resultCardList?.addAll(removeItemsWithoutImage(cards))

                if (hasNextPage)
                    loadCardsOfSetAtPage(set, page + 1, currentCardName)
                else {
                    indexOfCurrentSetCard = resultCardList?.indexOfFirst { it.name == currentCardName }

                    if (indexOfCurrentSetCard != null && indexOfCurrentSetCard!! >= 0)
                        currentCard = resultCardList?.get(indexOfCurrentSetCard!!)
                }
            },
            callbackEmpty = { },
            callbackError = { })
    }

    private var indexOfCurrentSetCard: Int? = null
    /**
     * Steps forward with wraparound: with 5 cards, index 4 goes to 0 and -1 goes to 0, while a
     * null index stays null and nothing is shown. Both image checks lead to the same assignment,
     * so whatever its image URL, the card is made current and posted.
     */
    fun showNextSetCard() {
        resultCardList?.let { resultCardList ->
            indexOfCurrentSetCard =
                if (indexOfCurrentSetCard != null && indexOfCurrentSetCard == resultCardList.size - 1)
                    0
                else
                    indexOfCurrentSetCard?.let { it + 1 }

            indexOfCurrentSetCard?.let { indexOfCurrentSetCard ->
                resultCardList[indexOfCurrentSetCard].let { nextCard ->
                    if (nextCard.getImageUrl() != "") {
                        currentCard = nextCard
                        selectedCard.postValue(nextCard)
                    }
                    if (nextCard.getImageUrl() == "") {
                        currentCard = nextCard
                        selectedCard.postValue(nextCard)
                    }
                }
            }
        }
    }

    private var indexOfCurrentSpoilerCard: Int? = null
    /**
     * Uses the same wraparound over getSpoilerCards(), but fetches the card by name through
     * getCardByName, which posts it when the request returns.
     */
    fun showNextSpoilerCard() {
        getSpoilerCards()?.let { spoilerCards ->
            indexOfCurrentSpoilerCard =
                if (indexOfCurrentSpoilerCard != null && indexOfCurrentSpoilerCard == spoilerCards.size - 1)
                    0
                else
                    indexOfCurrentSpoilerCard?.let { it + 1 }

            indexOfCurrentSpoilerCard?.let { currentCardIndex ->
                getSpoilerCard(currentCardIndex)?.let { spoilerCard ->
                    getCardByName(spoilerCard.name)
                }
            }
        }
    }

    fun showPreviousSetCard() {
        // The spoiler block runs only while no set list is loaded, so it never overrides a set card.
        if (resultCardList == null) getSpoilerCards()?.let { spoilerCards ->
            indexOfCurrentSpoilerCard =
                if (indexOfCurrentSpoilerCard != null && indexOfCurrentSpoilerCard!! <= 0)
                    // Stepping back from the first card, or from one not among the spoilers (-1),
                    // wraps to the last.
                    spoilerCards.size - 1
                else
                    indexOfCurrentSpoilerCard?.let { it - 1 }

            indexOfCurrentSpoilerCard?.let { currentCardIndex ->
                getSpoilerCard(currentCardIndex)?.let { spoilerCard ->
                    getCardByName(spoilerCard.name)
                }
            }
        }
        // The set index wraps from 0, or from a card not found in the set (-1), to the last card.
        resultCardList?.let { resultCardList ->
            indexOfCurrentSetCard =
                if (indexOfCurrentSetCard != null && indexOfCurrentSetCard!! <= 0)
                    resultCardList.size - 1
                else
                    indexOfCurrentSetCard?.let { it - 1 }

            indexOfCurrentSetCard?.let { indexOfCurrentSetCard ->
                resultCardList[indexOfCurrentSetCard].let { nextCard ->
                    if (nextCard.getImageUrl() != "") {
                        currentCard = nextCard
                        selectedCard.postValue(nextCard)
                    }
                    if (nextCard.getImageUrl() == "") {
                        currentCard = nextCard
                        selectedCard.postValue(nextCard)
                    }
                }
            }
        }
    }

    /**
     * Mirrors showNextSpoilerCard backwards: with 5 spoilers, index 3 goes to 2 and index 0 goes
     * to 4.
     */
    fun showPreviousSpoilerCard() {
        getSpoilerCards()?.let { spoilerCards ->
            indexOfCurrentSpoilerCard =
                // From the first card, or from a card not among the spoilers (-1), back goes to the
                // last.
                if (indexOfCurrentSpoilerCard != null && indexOfCurrentSpoilerCard!! <= 0)
                    spoilerCards.size - 1
                else
                    indexOfCurrentSpoilerCard?.let { it - 1 }

            indexOfCurrentSpoilerCard?.let { currentCardIndex ->
                getSpoilerCard(currentCardIndex)?.let { spoilerCard ->
                    getCardByName(spoilerCard.name)
                }
            }
        }
    }

    /**
     * Starts the random feed over: it resets the page, replaces the list and posts it to
     * randomListFilled rather than randomListUpdated.
     */
    fun loadRandomCards() {
        lastRandomPage = 1

        cardsAPI.getCardRandomly(
            page = 1,
            callbackSuccess = { cards ->
                this.randomCardList = removeItemsWithoutImage(cards).toMutableList()
                randomListFilled.postValue(randomCardList)
            },
            callbackError = {
                apiError.postValue(true)
            })
    }

    /**
     * The page counter advances before the request. The whole appended list goes to
     * randomListUpdated, or an empty list if loadRandomCards never filled it.
     */
    fun loadMoreRandomCards() {
        lastRandomPage += 1
        cardsAPI.getCardRandomly(
            page = lastRandomPage,
            callbackSuccess = { nextPageCards ->
                randomCardList?.addAll(removeItemsWithoutImage(nextPageCards))
                randomListUpdated.postValue(randomCardList ?: ArrayList<Card>())
            },
            callbackError = {
                apiError.postValue(true)
            })
    }

    /**
     * Starts a new name search: the page-1 result replaces resultCardList and is posted to
     * resultSearch, and an empty response posts apiEmptyResponse.
     */
    fun searchCards(cardName: String) {
        currentSearchQuery = cardName
        lastPage = 1
        // The language is read from user preferences on every call, so a changed setting applies
        // to the next request.
        val language = UserPreferencesUtils(context).getString(UserConfiguration.CURRENT_SEARCH_LANGUAGE.value)

        cardsAPI.getCards(
            name = cardName,
            page = lastPage,
            lang = language,
            callbackSuccess = { cards ->
                resultCardList = removeItemsWithoutImage(cards).toMutableList()
                resultSearch.postValue(resultCardList)
            },
            callbackEmpty = {
                apiEmptyResponse.postValue(true)
            },
            callbackError = {
                apiError.postValue(true)
            })
    }

    /**
     * Filters the loaded results by case-insensitive substring without a request, so "bolt"
     * matches "Lightning Bolt". With no loaded list nothing is posted; with no match an empty list
     * is posted.
     */
    fun searchCardsLocally(cardName: String) {
        resultCardList?.let {
            val filterCardsLocally: MutableList<Card> =
                resultCardList!!.filter {
                    it.name.contains(
                        cardName,
                        true
                    )
                }.toMutableList()

            if (filterCardsLocally.size > 0) {
                resultSearchLocally.postValue(filterCardsLocally)
            } else {
                resultSearchLocally.postValue(ArrayList<Card>())
            }
        }
    }

    /**
     * Unlike loadCardsOfSet, this collects every page of the set and posts resultSearch once,
     * after the last page. An empty first page posts apiEmptyResponse, while an empty later page
     * stops the load without posting.
     */
    fun getCardsOfSet(name: String) {
        cardsAPI.getCardsOfSet(
            name = name,
            page = 1,
            callbackSuccess = { cards, hasNextPage ->
                resultCardList = null
                resultCardList = removeItemsWithoutImage(cards).toMutableList()

                if (hasNextPage)
                    getCardsOfSetAtPage(name, 2)
                else
                    resultSearch.postValue(resultCardList)
            },
            callbackEmpty = { apiEmptyResponse.postValue(true) },
            callbackError = { apiError.postValue(true) })
    }

    private fun getCardsOfSetAtPage(name: String, page: Int) {
        cardsAPI.getCardsOfSet(
            name = name,
            page = page,
            callbackSuccess = { cards, hasNextPage ->
                resultCardList?.addAll(removeItemsWithoutImage(cards))

                if (hasNextPage)
                    getCardsOfSetAtPage(name, page + 1)
                else
                    resultSearch.postValue(resultCardList)
            },
            callbackEmpty = {},
            callbackError = { apiError.postValue(true) })
    }

    /**
     * Depends on an earlier searchCards for the query and posts the whole accumulated list, not
     * just the new page.
     */
    fun searchCardsPagination() {
        lastPage++
        val language = UserPreferencesUtils(context).getString(UserConfiguration.CURRENT_SEARCH_LANGUAGE.value)

        cardsAPI.getCards(
            name = currentSearchQuery,
            page = lastPage,
            lang = language,
            callbackSuccess = { cards ->
                resultCardList?.addAll(removeItemsWithoutImage(cards))
                resultSearch.postValue(resultCardList)
            },
            callbackEmpty = {},
            callbackError = { apiError.postValue(true) })
    }

    /**
     * The lookup is asynchronous: the method always returns null, and the card arrives later
     * through currentCard and selectedCard.
     */
    fun getCardByName(cardName: String): Card? {
        var updatedCardName = cardName

        // Numbered basic lands are looked up by their plain name
        if (updatedCardName.contains("(#")) {
            if (updatedCardName.startsWith("Forest (#"))
                updatedCardName = "Forest"
            if (updatedCardName.startsWith("Mountain (#"))
                updatedCardName = "Mountain"
            if (updatedCardName.startsWith("Plains (#"))
                updatedCardName = "Plains"
            if (updatedCardName.startsWith("Island (#"))
                updatedCardName = "Island"
            if (updatedCardName.startsWith("Swamp (#"))
                updatedCardName = "Swamp"
        }
        cardsAPI.getCard(updatedCardName,
            callbackSuccess = { nextCard ->
                if (nextCard.getImageUrl() != "") {
                    currentCard = nextCard
                    selectedCard.postValue(nextCard)
                }
                if (nextCard.getImageUrl() == "") {
                    currentCard = nextCard
                    selectedCard.postValue(nextCard)
                }

            },
            callbackEmpty = {
                apiEmptyResponse.postValue(true)
            },
            callbackError = { apiError.postValue(true) }
        )
        return null
    }

    private fun getSpoilerCards(): List<SpoilerCard>? {
        // The cards that the Spoilers screen shows: the map's values not hidden, in reverse order.
        return spoiler?.cards?.values?.filterNot { it.visible == false }?.reversed()
    }

    private fun getSpoilerCard(index: Int): SpoilerCard? {
        // The list is rebuilt on each call, so an index refers to the visible cards of the current
        // spoiler in reversed order.
        return getSpoilerCards()?.get(index)
    }

    private fun removeItemsWithoutImage(cards: List<Card>): List<Card> {
        // Every card list loaded from CardsAPI here passes through this filter, so set and search
        // indexes count only cards with an image URL.
        return cards.filter { it.getImageUrl() != "" }
    }
}
