/*
 * Declares the card-lookup GETs: an exact-name lookup and two variants of the search endpoint.
 */
package br.com.pelrivo.data.rest

import br.com.pelrivo.model.rest.Card
import br.com.pelrivo.model.rest.Cards
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface CardsEndpointInterface {

    @GET("cards/named")
    fun getCard(
        @Query("exact") exact: String
    ): Call<Card>

    /**
     * Here q is sent as already encoded, so the caller must encode it; getCardsOfSet below leaves
     * encoding to Retrofit instead.
     */
    @GET("cards/search")
    fun getCards(
        @Query(value = "q", encoded = true) name: String,
        @Query("page") page: Int
    ): Call<Cards>

    @GET("cards/search")
    fun getCardsOfSet(
        @Query("q") name: String,
        @Query("order") order: String,
        @Query("unique") unique: String,
        @Query("page") page: Int
    ): Call<Cards>
}
