/*
 * Checks that ParamSet, used as a Retrofit @QueryMap, repeats one query parameter once for each
 * distinct value, and adds no query at all when empty.
 */
package com.calravel.pra.common.retrofit

import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.QueryMap

class ParamSetTest {

    interface Api {
        @GET("segments.xml")
        fun segments(@QueryMap params: Map<String, Int>): Call<ResponseBody>
    }

    @Test
    fun repeatsTheQueryParameterOncePerDistinctValue() {
        // Building the request with request() sends nothing, so the local base URL is never
        // contacted.
        val api = Retrofit.Builder().baseUrl("http://127.0.0.1/").build().create(Api::class.java)
        // The values 3, 1, 3 give the "id" parameter twice, once for 1 and once for 3.
        val url = api.segments(ParamSet("id", listOf(3, 1, 3))).request().url
        assertEquals(listOf("1", "3"), url.queryParameterValues("id").sortedBy { it })
        // An empty set leaves the URL with no query string (null), not an empty one.
        assertEquals(null, api.segments(ParamSet.empty()).request().url.query)
    }
}
