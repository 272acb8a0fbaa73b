/*
 * Fetches the USD-BRL exchange quote over HTTP and hands the parsed Exchanges object to caller
 * callbacks. The fields are built top to bottom because each uses the one before: first a client
 * with 5-second timeouts, then a Retrofit instance with a Gson converter, then the endpoint proxy.
 * getExchange enqueues the call asynchronously and routes the outcome to the success or error
 * callback.
 */
package br.com.pelrivo.data.rest

import android.util.Log
import br.com.pelrivo.model.rest.Exchanges
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class AwesomeAPI {
    /**
     * A JVM system property, when set, replaces the default base URL.
     */
    private val baseURL = System.getProperty("pelrivo.exchange.url") ?: "https://economia.awesomeapi.com.br/"
    private var client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()
    private val retrofit = Retrofit.Builder()
        .baseUrl(baseURL)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
    private val apiService: AwesomeEndpointInterface =
        retrofit.create(AwesomeEndpointInterface::class.java)


    fun getExchange(callbackSuccess: (Exchanges) -> Unit, callbackError: () -> Unit) {

        apiService.getExchange().enqueue(object : Callback<Exchanges> {
            override fun onResponse(call: Call<Exchanges>, response: Response<Exchanges>?) {
                // A 2xx response with a non-null body goes to callbackSuccess, while any other
                // status goes to callbackError.
                if (response != null && response.isSuccessful) {
                    response.body()?.let {
                        callbackSuccess(it)
                    }
                } else {
                    Log.e("onResponse error", "response null")
                    callbackError()
                }
            }

            override fun onFailure(call: Call<Exchanges>, t: Throwable?) {
                Log.e("onFailure error", t?.message)
                callbackError()
            }
        })
    }
}
