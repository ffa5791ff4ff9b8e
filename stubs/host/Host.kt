// Host side of running the player under Robolectric, not part of the app: starts the stand-in
// servers (stubs/DeviceApi.java) as their own process, steps the main looper in real time, reads
// what the screen shows and calls the operator endpoints. Used by the start command and the tests.
package com.lanvanix.signage

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

object Host {
    const val OPERATOR = "http://127.0.0.1:8088"

    private fun listening() = try { Socket("127.0.0.1", 8088).close(); true } catch (_: Exception) { false }

    /** Starts the stand-in unless one already answers; it ends with this JVM. */
    fun startStandIn() {
        if (listening()) return
        val java = File(System.getProperty("java.home"), "bin/java").path
        val server = ProcessBuilder(java, "stubs/DeviceApi.java", "target/stub/server.p12")
            .redirectErrorStream(true).redirectOutput(File("target/stub/server.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
        val deadline = System.currentTimeMillis() + 60_000
        while (!listening()) {
            check(server.isAlive && System.currentTimeMillis() < deadline) { "stand-in did not start: see target/stub/server.log" }
            Thread.sleep(100)
        }
    }

    fun operator(path: String, method: String = "POST"): String {
        val connection = URL("$OPERATOR$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        try {
            check(connection.responseCode == 200) { "operator $path: HTTP ${connection.responseCode}" }
            return connection.inputStream.use { String(it.readBytes()) }
        } finally {
            connection.disconnect()
        }
    }

    /** Lets [ms] of real time pass, with the main looper's clock moved on by as much. */
    fun step(ms: Long = 20) {
        Thread.sleep(ms)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    fun until(timeoutMs: Long = 20_000, condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (condition()) return true
            step()
        }
        return condition()
    }

    private fun windows(activity: Activity): List<View> =
        listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }

    /** The text of every shown TextView (buttons and check boxes included), activity first, then dialogs. */
    fun texts(activity: Activity): List<String> = buildList {
        fun walk(view: View) {
            if (!view.isShown) return
            if (view is TextView && view.text.isNotBlank()) add(view.text.toString())
            if (view is ViewGroup) repeat(view.childCount) { walk(view.getChildAt(it)) }
        }
        windows(activity).forEach(::walk)
    }

    /** A PNG of the activity with any dialog drawn over it. */
    fun screenshot(activity: Activity, file: File) {
        val decor = activity.window.decorView
        if (decor.width <= 0 || decor.height <= 0) return
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        windows(activity).forEach { it.draw(canvas) }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        bitmap.recycle()
    }
}
