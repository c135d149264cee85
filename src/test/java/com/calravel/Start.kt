package com.calravel

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calravel.pma.feature.main.view.MainActivity
import com.calravel.pma.feature.main.view.live.RssHolder
import com.calravel.pma.feature.main.view.live.items
import com.calravel.pma.feature.main.view.live.title
import com.calravel.stubs.StubServer
import com.calravel.stubs.addPbs
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start (README): the app against the stub server, from the launcher through the start gate to
 * the main screen. Prints the gate's states, the main screen's texts and the live page's sections with
 * their first items, and writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// a screen tall enough for the whole live page and the player bar
@Config(qualifiers = "w400dp-h2000dp")
class Start {
    @Test
    fun start() = StubServer().addPbs().start().use { server ->
        StartFlow.point(server)
        val app = RuntimeEnvironment.getApplication()
        // The launcher activity as the manifest declares it.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        println("launcher: ${launch.component!!.className}")
        // Prints every gate state as it comes, plus its completion. Errors are ignored.
        App.ctx().initialization.state.subscribe({ println("start gate: $it") }, {}, { println("start gate: complete") })

        // Built from the launch intent's class, so the test follows whatever the manifest names.
        val launcher = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val initial = Robolectric.buildActivity(launcher, launch).setup().get()
        val status = initial.findViewById<TextView>(R.id.initial_status)
        var shown = ""
        // Prints the gate's status text each time it changes, until the start screen opens another
        // activity.
        val next = StartFlow.await {
            if (status.text.toString() != shown) shown = status.text.toString().also { println("start gate shows: $it") }
            shadowOf(initial).nextStartedActivity
        }
        println("opens: ${next.component!!.className}")

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // The main screen loads its pages for a moment before it is shown.
        val settled = System.currentTimeMillis() + 2000
        // Runs the looper for two seconds of wall time.
        StartFlow.await { Unit.takeIf { System.currentTimeMillis() > settled } }
        println("main screen: " + StartFlow.texts(main.window.decorView).joinToString(" | "))

        // The live page, each section in turn: its title and first items once its feed is in (or 10 s have passed).
        val list = main.findViewById<RecyclerView>(R.id.live_sections)
        // One 10 s deadline for the whole page, not one per section, so once it has passed later
        // sections don't wait.
        val loaded = System.currentTimeMillis() + 10_000
        for (i in 0 until list.adapter!!.itemCount) {
            list.scrollToPosition(i)
            val section = StartFlow.await {
                // Moves the looper's clock one 16 ms frame per step, so the list lays out the
                // scrolled row.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
                (list.findViewHolderForAdapterPosition(i) as RssHolder?)?.takeIf { it.list.adapter != null || it.schedule.adapter != null || System.currentTimeMillis() > loaded }
            }
            // Up to three items: the RSS list's, otherwise the schedule cells' titles. The result
            // is null when neither has loaded.
            val items = section.items()?.take(3) ?: section.schedule.adapter?.let { a -> a.cells.take(3).map { it.title } }
            // Empty titles print as (ad). With no items, the row count prints, or "not loaded".
            println("live section: " + section.title() + ": " +
                (items?.joinToString(" | ") { it.orEmpty().ifEmpty { "(ad)" } } ?: "(${section.list.adapter?.let { "${it.itemCount} rows" } ?: "not loaded"})"))
        }
        // Back to the top, then one frame, so the picture shows the start of the page.
        list.scrollToPosition(0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))

        val view = main.window.decorView
        // At least 1×1, since createBitmap throws on a zero width or height.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // PNG is lossless, so the quality of 100 has no effect.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote target/start.png")
    }
}
