/*
 * Fetches a document at a relative path; because of encoded = true, "a/b.txt" stays two path
 * segments.
 */
package br.com.pelrivo.data.rest

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

interface CompetitiveRulesEndpointInterface {

    @GET("{document}")
    fun getData(
        @Path(value = "document", encoded = true) document: String
    ): Call<String>
}
