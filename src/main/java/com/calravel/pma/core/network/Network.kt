/*
 * Performs a blocking HTTP GET with the given OkHttpClient and returns the response body as text.
 */
package com.calravel.pma.core.network

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

class Network(private val okHttpClient: OkHttpClient) {

    @Throws(IOException::class)
    fun call(url: String): String {
        val request: Request = Request.Builder().get().url(url).build()
        // Firebase Performance times this synchronous call; I/O failures propagate to the caller
        // as IOException.
        return FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request)).body!!.string()
    }

}
