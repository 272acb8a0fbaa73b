/*
 * Declares the single GET that fetches the USD-BRL exchange data.
 */
package br.com.pelrivo.data.rest

import br.com.pelrivo.model.rest.Exchanges
import retrofit2.Call
import retrofit2.http.GET

interface AwesomeEndpointInterface {

    @GET("all/USD-BRL")
    fun getExchange(): Call<Exchanges>
}
