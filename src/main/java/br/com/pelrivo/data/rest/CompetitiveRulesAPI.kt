/*
 * Downloads a document, named at construction, from a caller-given base URL and returns its body
 * as a plain string. The scalars converter is registered before Gson because Retrofit asks
 * converters in the order they were added, and Gson would otherwise claim the String response
 * type. getData enqueues the request asynchronously and passes the text to callbackSuccess or
 * reports callbackError.
 */
package br.com.pelrivo.data.rest

import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * Retrofit requires baseURL to end with "/" and otherwise throws IllegalArgumentException while
 * this object is constructed.
 */
class CompetitiveRulesAPI(baseURL: String, private val document: String) {

    private var client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()
    private val retrofit = Retrofit.Builder()
        .baseUrl(baseURL)
        .client(client)
        .addConverterFactory(ScalarsConverterFactory.create())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
    private val apiService: CompetitiveRulesEndpointInterface =
        retrofit.create(CompetitiveRulesEndpointInterface::class.java)

    fun getData(
        callbackSuccess: (data: String) -> Unit,
        callbackError: () -> Unit
    ) {
        apiService.getData(document).enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>?) {
                // A 2xx reply with a body yields the raw text, while other statuses and transport
                // failures both go to callbackError.
                if (response != null && response.isSuccessful) {
                    response.body()?.let {
                        callbackSuccess(it)
                    }
                } else {
                    Log.e("onResponse error", "response null")
                    callbackError()
                }
            }

            override fun onFailure(call: Call<String>, t: Throwable?) {
                Log.e("onFailure error", t?.message)
                callbackError()
            }
        })
    }
}
