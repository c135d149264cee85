package com.calravel

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.calravel.activity.InitialActivity
import com.calravel.commons.connection.http.Httpx
import com.calravel.rbm.RbmApi
import com.calravel.stubs.StubServer
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The start as the app runs it, against the stub server: used by Start and the start-flow tests. */
object StartFlow {
    /**
     * Written by the test thread and read by OkHttp's threads in the interceptor.
     */
    @Volatile
    private var target: HttpUrl? = null

    /** Sends the station API, and every other host the code names, to [server]; loopback stays as it is. */
    fun point(server: StubServer) {
        RbmApi.config.baseUrl = server.baseUrl
        // The interceptor is added only once. Later calls just move target, which it reads on
        // every request.
        if (target == null) Httpx.modifyClient { builder ->
            builder.addInterceptor(Interceptor { chain ->
                val url = chain.request().url
                // Set just below, before the app sends requests through this client.
                val to = target!!
                chain.proceed(
                    if (url.host == to.host || url.host == "localhost") chain.request()
                    else chain.request().newBuilder().url(url.newBuilder().scheme(to.scheme).host(to.host).port(to.port).build()).build()
                )
            })
        }
        target = server.baseUrl.toHttpUrl()
    }

    /** Starts the app as Start does against [server], and waits until the start gate lets it through. */
    fun start(server: StubServer) {
        point(server)
        Robolectric.buildActivity(InitialActivity::class.java).setup()
        // Waits until the gate's state stream has completed.
        await { App.ctx().initialization.state.takeIf { it.hasComplete() } }
    }

    /** Runs the main looper until [done] gives a value. */
    fun <T : Any> await(seconds: Int = 30, done: () -> T?): T {
        // Wall-clock deadline, 30 s by default.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            // The looper runs before each check, so work posted to the main thread has taken
            // place.
            shadowOf(Looper.getMainLooper()).idle()
            done()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            // The 20 ms sleep lets background threads move on between checks.
            Thread.sleep(20)
        }
    }

    /** Runs the main looper, its clock moving 20 ms a step, until [cond] holds; fails naming [what] after [seconds]. */
    fun until(what: String, seconds: Int = 20, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "waited too long for $what" }
            Thread.sleep(20)
            // Both clocks move each step: 20 ms of real sleep and 20 ms of the looper's, so
            // delayed main-thread tasks come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /** The activity that [from] opens next. */
    fun next(from: Activity): Intent = await { shadowOf(from).nextStartedActivity }

    /** The texts of the visible views under [view]. */
    fun texts(view: View): List<String> = when {
        // A hidden view and everything under it are left out.
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        // Blank texts are skipped.
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
