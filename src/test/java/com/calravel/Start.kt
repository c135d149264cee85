package com.calravel

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import com.calravel.pma.feature.main.view.MainActivity
import com.calravel.stubs.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): the app against the stub server, from the launcher through the start gate to
 * the main screen. Prints the gate's states and the main screen's texts, and writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() = StubServer().start().use { server ->
        StartFlow.point(server)
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        println("launcher: ${launch.component!!.className}")
        App.ctx().initialization.state.subscribe({ println("start gate: $it") }, {}, { println("start gate: complete") })

        val launcher = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val initial = Robolectric.buildActivity(launcher, launch).setup().get()
        val status = initial.findViewById<TextView>(R.id.initial_status)
        var shown = ""
        val next = StartFlow.await {
            if (status.text.toString() != shown) shown = status.text.toString().also { println("start gate shows: $it") }
            shadowOf(initial).nextStartedActivity
        }
        println("opens: ${next.component!!.className}")

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // The main screen loads its pages for a moment before it is shown.
        val settled = System.currentTimeMillis() + 2000
        StartFlow.await { Unit.takeIf { System.currentTimeMillis() > settled } }
        println("main screen: " + StartFlow.texts(main.window.decorView).joinToString(" | "))

        val view = main.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote target/start.png")
    }
}
