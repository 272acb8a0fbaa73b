/*
 * Queries a card-search web service in four ways: one card by exact name, paged searches by name
 * and language, the cards of a set, and cards of a random mana value. Results go back through
 * caller-supplied callbacks. The fields are initialized in order: a client with 30-second
 * timeouts, a Retrofit instance using Gson, then the endpoint proxy. Each method enqueues one
 * asynchronous call and sorts the outcome into success, empty or error. HTTP 404 counts as empty
 * rather than error in every method except getCardRandomly.
 */
package br.com.pelrivo.data.rest

import android.util.Log
import br.com.pelrivo.model.rest.Card
import br.com.pelrivo.model.rest.Cards
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class CardsAPI {
    private val baseURL = System.getProperty("pelrivo.cards.url") ?: "https://api.scryfall.com/"
    private var client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    private val retrofit = Retrofit.Builder()
        .baseUrl(baseURL)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
    private val apiService: CardsEndpointInterface =
        retrofit.create(CardsEndpointInterface::class.java)

    /**
     * Looks up one card by its exact name. A 404 means no card has that name and triggers
     * callbackEmpty, while other non-2xx statuses and network failures trigger callbackError.
     */
    fun getCard(
        name: String,
        callbackSuccess: (card: Card) -> Unit,
        callbackEmpty: () -> Unit,
        callbackError: () -> Unit
    ) {
        apiService.getCard(name).enqueue(object : Callback<Card> {
            override fun onResponse(call: Call<Card>, response: Response<Card>?) {
                if (response != null && response.isSuccessful) {
                    response.body()?.let {
                        callbackSuccess(it)
                    }
                } else if (response?.code() == 404) {
                    callbackEmpty()
                } else {
                    Log.e("onResponse error", "response null")
                    callbackError()
                }
            }

            override fun onFailure(call: Call<Card>, t: Throwable?) {
                Log.e("onFailure error", t?.message)
                callbackError()
            }
        })
    }

    fun getCards(
        name: String,
        page: Int,
        lang: String,
        callbackSuccess: (cards: List<Card>) -> Unit,
        callbackEmpty: () -> Unit,
        callbackError: () -> Unit
    ) {
        // The name is URL-encoded here because the endpoint sends q as already encoded. The
        // language filter is then appended raw, with "+" standing for a space, so name "Black
        // Lotus" with lang "en" becomes "Black+Lotus+lang=en".
        val query = URLEncoder.encode(name, "utf-8") + "+lang=" + lang
        apiService.getCards(query, page).enqueue(object : Callback<Cards> {
            override fun onResponse(call: Call<Cards>, response: Response<Cards>?) {
                if (response != null && response.isSuccessful) {
                    response.body()?.let {
                        // When hasItems() returns false, the body is treated as no results. A null
                        // list is passed on as an empty list.
                        if (it.hasItems()) {
                            callbackSuccess(it.list ?: ArrayList())
                        } else {
                            // nothing found
                            callbackEmpty()
                        }
                    }
                } else if (response?.code() == 404) {
                    callbackEmpty()
                } else {
                    Log.e("onResponse error", "response null")
                    callbackError()
                }
            }

            override fun onFailure(call: Call<Cards>, t: Throwable?) {
                Log.e("onFailure error", t?.message)
                callbackError()
            }
        })
    }

    /**
     * Lists the cards of a set. The q value "e:<name>" is left to Retrofit to encode, and results
     * use order "set" and unique "cards". callbackSuccess also receives hasMore, which is false
     * when absent, so the caller can decide whether to ask for another page.
     */
    fun getCardsOfSet(
        name: String,
        page: Int,
        callbackSuccess: (cards: List<Card>, hasMore: Boolean) -> Unit,
        callbackEmpty: () -> Unit,
        callbackError: () -> Unit
    ) {
        apiService.getCardsOfSet("e:$name", "set", "cards", page).enqueue(object : Callback<Cards> {
            override fun onResponse(call: Call<Cards>, response: Response<Cards>?) {
                if (response != null && response.isSuccessful) {
                    response.body()?.let {
                        if (it.hasItems()) {
                            callbackSuccess(it.list ?: ArrayList(), it.hasMore ?: false)
                        } else {
                            // nothing found
                            callbackEmpty()
                        }
                    }
                } else if (response?.code() == 404) {
                    callbackEmpty()
                } else {
                    Log.e("onResponse error", "response null")
                    callbackError()
                }
            }

            override fun onFailure(call: Call<Cards>, t: Throwable?) {
                Log.e("onFailure error", t?.message)
                callbackError()
            }
        })
    }

    /**
     * Unlike the other searches, this one has no empty callback, so an empty result, a 404 and any
     * failure all go to callbackError.
     */
    fun getCardRandomly(
        page: Int,
        callbackSuccess: (cards: List<Card>) -> Unit,
        callbackError: () -> Unit
    ) {
        // searches cards by a random mana value from 0 to 10
        val cmcRandom = (0..10).random()

        // The range (0..10) includes both ends, giving 11 possible values; a draw of 3 sends
        // q=cmc:3 for the requested page.
        apiService.getCards("cmc:$cmcRandom", page).enqueue(object : Callback<Cards> {
            override fun onResponse(call: Call<Cards>, response: Response<Cards>?) {
                if (response != null && response.isSuccessful) {
                    response.body()?.let {
                        if (it.hasItems()) {
                            callbackSuccess(it.list ?: ArrayList())
                        } else {
                            // nothing found
                            callbackError()
                        }
                    }
                } else {
                    Log.e("onResponse error", "response null")
                    callbackError()
                }
            }

            override fun onFailure(call: Call<Cards>, t: Throwable?) {
                Log.e("onFailure error", t?.message)
                callbackError()
            }
        })
    }

}
