/*
 * Keeps one user's trade binder in memory and mirrors each change to the Firebase TradeBinder
 * store, keyed by the saved user ID. load() replaces the local binder and posts tradeBinderLoaded,
 * while the add, remove and update calls edit the want or have list locally first and then write
 * to the store. A false return from the store posts tradeBinderSessionProblem. The parse methods
 * build TradeBinderCard values from deck cards or REST cards for the add calls.
 */
package br.com.pelrivo.viewModel

import android.content.Context

import androidx.lifecycle.MutableLiveData

import br.com.pelrivo.model.firebase.TradeBinder
import br.com.pelrivo.model.firebase.TradeBinderCard
import br.com.pelrivo.model.firebase.TradeBinderCard.CardLocation
import br.com.pelrivo.model.firebase.UserDeckCard
import br.com.pelrivo.model.general.configurations.UserConfiguration
import br.com.pelrivo.model.rest.Card
import br.com.pelrivo.utils.UserPreferencesUtils

class TradeBindersViewModel(context: Context) : BaseViewModel(context)
{
    private val tradeBinderData = br.com.pelrivo.data.firebase.TradeBinder()
    /**
     * Starts as an empty binder and is replaced whole on each successful load; get() and isEmpty()
     * read this reference.
     */
    private var tradeBinder = TradeBinder()
    val tradeBinderLoaded = MutableLiveData<Boolean>()
    val tradeBinderErrorMessage = MutableLiveData<String>()
    val tradeBinderSessionProblem = MutableLiveData<Boolean>()
    val loadingVisibility = MutableLiveData<Boolean>()
    /**
     * Read once when the view model is built, so every store call uses the ID saved at that
     * moment.
     */
    private val userID = UserPreferencesUtils(context).getString(UserConfiguration.USER_ID.value)


    fun get(): TradeBinder
    {
        return tradeBinder
    }

    fun isEmpty(): Boolean
    {
        // True only when both lists are null or empty, as with the starting binder before load()
        // succeeds.
        return (tradeBinder.want.isNullOrEmpty()) && (tradeBinder.have.isNullOrEmpty())
    }

    fun load()
    {
        // Set true here and set back to false in both the success and the error callback.
        loadingVisibility.postValue(true)
        tradeBinderData.get(
            userID,
            {
                loadingVisibility.postValue(false)
                tradeBinder = it
                tradeBinderLoaded.postValue(true)
            },
            {
                loadingVisibility.postValue(false)
                tradeBinderErrorMessage.postValue("Ocorreu um erro na listagem de cartas.")
            })
    }


    fun addToWant(card: TradeBinderCard)
    {
        // The want list can be null, for example on a binder with no wanted cards yet, so it is
        // created before adding.
        if (tradeBinder.want == null)
            tradeBinder.want = ArrayList()

        tradeBinder.want?.add(card)

        // addCard returns a Boolean right away; false is reported as a session problem.
        if (!tradeBinderData.addCard(
                userID,
                card,
                CardLocation.WANT
            )
        )
            tradeBinderSessionProblem.postValue(true)
    }

    /**
     * Same steps as addToWant, applied to the have list with CardLocation.HAVE.
     */
    fun addToHave(card: TradeBinderCard)
    {
        if (tradeBinder.have == null)
            tradeBinder.have = ArrayList()

        tradeBinder.have?.add(card)

        if (!tradeBinderData.addCard(
                userID,
                card,
                CardLocation.HAVE
            )
        )
            tradeBinderSessionProblem.postValue(true)
    }

    /**
     * Clears the local want list and every stored want card, then posts tradeBinderLoaded only
     * when the store reports success.
     */
    fun removeWant()
    {
        tradeBinder.want?.clear()

        if (!tradeBinderData.removeAllCards(
                userID,
                CardLocation.WANT
            )
        )
            tradeBinderSessionProblem.postValue(true)
        else
            tradeBinderLoaded.postValue(true)
    }

    /**
     * Mirror of removeWant for the have list.
     */
    fun removeHave()
    {
        tradeBinder.have?.clear()

        if (!tradeBinderData.removeAllCards(
                userID,
                CardLocation.HAVE
            )
        )
            tradeBinderSessionProblem.postValue(true)
        else
            tradeBinderLoaded.postValue(true)
    }

    /**
     * index is a position in the chosen list; an out-of-range index or a null list makes the call
     * do nothing, so index 3 on a two-card list changes nothing. Any location other than WANT is
     * handled as HAVE.
     */
    fun removeCard(
        index: Int,
        cardLocation: CardLocation
    )
    {
        if (cardLocation == CardLocation.WANT)
        {
            tradeBinder.want?.getOrNull(index)?.let()
            {
                // remove(it) deletes the first element equal to it, which is the card at index
                // unless an earlier entry compares equal.
                tradeBinder.want?.remove(it)

                if (!tradeBinderData.removeCard(
                        userID,
                        it,
                        cardLocation
                    )
                )
                    tradeBinderSessionProblem.postValue(true)
            }
        }
        else
        {
            tradeBinder.have?.getOrNull(index)?.let()
            {
                tradeBinder.have?.remove(it)

                if (!tradeBinderData.removeCard(
                        userID,
                        it,
                        cardLocation
                    )
                )
                    tradeBinderSessionProblem.postValue(true)
            }
        }
    }

    fun updateCard(
        card: TradeBinderCard,
        cardLocation: CardLocation
    )
    {
        if (cardLocation == CardLocation.WANT)
        {
            tradeBinder.want?.let()
            {
                // indexOf finds the first stored entry equal to card, and that slot is replaced
                // with the passed instance.
                it[it.indexOf(card)] = card

                if (!tradeBinderData.updateCard(
                        userID,
                        card,
                        cardLocation
                    )
                )
                    tradeBinderSessionProblem.postValue(true)

            }
        }
        else
        {
            tradeBinder.have?.let()
            {
                it[it.indexOf(card)] = card

                if (!tradeBinderData.updateCard(
                        userID,
                        card,
                        cardLocation
                    )
                )
                    tradeBinderSessionProblem.postValue(true)
            }
        }
    }

    /**
     * Copies the deck card's fields one to one, including quantity and language.
     */
    fun parseUserDeckCard(card: UserDeckCard): TradeBinderCard
    {
        val tradeBinderCard = TradeBinderCard()

        tradeBinderCard.condition = card.condition
        tradeBinderCard.setName = card.setName
        tradeBinderCard.imageURL = card.imageURL
        tradeBinderCard.isFoil = card.isFoil
        tradeBinderCard.language = card.language
        tradeBinderCard.name = card.name
        tradeBinderCard.quantity = card.quantity
        tradeBinderCard.set = card.set

        return tradeBinderCard
    }

    /**
     * Defaults for a REST card: condition "NM", not foil, quantity "1", and a missing set or set
     * name becomes an empty string; language keeps the TradeBinderCard default.
     */
    fun parseCard(card: Card): TradeBinderCard
    {
        val tradeBinderCard = TradeBinderCard()

        tradeBinderCard.condition = "NM"
        tradeBinderCard.setName = card.setName ?: ""
        tradeBinderCard.imageURL = card.getImageUrl()
        tradeBinderCard.isFoil = false
        tradeBinderCard.name = card.name
        tradeBinderCard.quantity = "1"
        tradeBinderCard.set = card.set ?: ""

        return tradeBinderCard
    }


}
