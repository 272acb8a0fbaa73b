/*
 * Requests the interests/average data from a stocks web service and passes the parsed MTGStocks
 * object to caller callbacks. The client uses 30-second timeouts and the Retrofit instance parses
 * JSON with Gson. getStocks enqueues a single asynchronous call and sorts its outcome into
 * success, empty or error.
 */
package br.com.pelrivo.data.rest

import android.util.Log
import br.com.pelrivo.model.rest.MTGStocks
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class MTGStocksAPI {
    /**
     * A JVM system property, when set, replaces the default base URL.
     */
    private val baseURL = System.getProperty("pelrivo.mtgstocks.url") ?: "https://api.mtgstocks.com/"
    private var client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    private val retrofit = Retrofit.Builder()
        .baseUrl(baseURL)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
    private val apiService: MTGStocksEndpointInterface =
        retrofit.create(MTGStocksEndpointInterface::class.java)

    fun getStocks(
        callbackSuccess: (stocks: MTGStocks) -> Unit,
        callbackEmpty: () -> Unit,
        callbackError: () -> Unit
    ) {
        apiService.getStocks().enqueue(object : Callback<MTGStocks> {
            override fun onResponse(call: Call<MTGStocks>, response: Response<MTGStocks>?) {
                if (response != null && response.isSuccessful) {
                    response.body()?.let {
                        // A body without an average is treated as nothing found, so
                        // callbackSuccess only receives a non-null average. Unlike CardsAPI, a 404
                        // is not singled out and goes to callbackError.
                        if (it.average != null) {
                            callbackSuccess(it)
                        } else {
                            // nothing found
                            callbackEmpty()
                        }
                    }
                } else {
                    Log.e("onResponse error", "response null")
                    callbackError()
                }
            }

            override fun onFailure(call: Call<MTGStocks>, t: Throwable?) {
                Log.e("onFailure error", t?.message)
                callbackError()
            }
        })
    }

}
