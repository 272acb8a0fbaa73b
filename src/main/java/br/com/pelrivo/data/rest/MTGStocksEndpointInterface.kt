/*
 * Declares the single GET that returns the interests/average data as MTGStocks.
 */
package br.com.pelrivo.data.rest

import br.com.pelrivo.model.rest.MTGStocks
import retrofit2.Call
import retrofit2.http.GET

interface MTGStocksEndpointInterface {

    @GET("interests/average")
    fun getStocks(): Call<MTGStocks>
}
