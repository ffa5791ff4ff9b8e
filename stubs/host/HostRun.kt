// The start command's host, not part of the app: runs HomeActivity under Robolectric in real time
// against the stand-in servers, for -Drun.seconds. It idles the main looper continually, writes a
// PNG of the screen to target/screens/ every few seconds (latest.png is the newest), prints the
// visible text as it changes, and takes the TV remote's keys (up, down, left, right, center, back),
// one a line, from the file target/remote-keys, since Maven's test fork does not get standard input.
package com.lanvanix.signage

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.FocusFinder
import android.view.View
import android.view.ViewGroup
import java.io.File
import java.io.RandomAccessFile
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HostRun {
    private val keys = mapOf(
        "up" to KeyEvent.KEYCODE_DPAD_UP, "down" to KeyEvent.KEYCODE_DPAD_DOWN,
        "left" to KeyEvent.KEYCODE_DPAD_LEFT, "right" to KeyEvent.KEYCODE_DPAD_RIGHT,
        "center" to KeyEvent.KEYCODE_DPAD_CENTER, "back" to KeyEvent.KEYCODE_BACK,
    )

    @Test
    fun run() {
        Host.startStandIn()
        AndroidKeyStoreStandIn.install()
        Host.tv(RuntimeEnvironment.getApplication())
        val seconds = System.getProperty("run.seconds", "120").toLong()
        val remote = File("target/remote-keys").apply { writeText("") }
        val screens = File("target/screens").apply { deleteRecursively(); mkdirs() }
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val controller = Robolectric.buildActivity(HomeActivity::class.java, launch).setup().windowFocusChanged(true)
        val activity = controller.get()
        println("host: HomeActivity running for $seconds s; keys go to ${remote.path}, screens to ${screens.path}/")
        val end = System.currentTimeMillis() + seconds * 1000
        var nextShot = 0L
        var shots = 0
        var shown = emptyList<String>()
        var read = 0L
        var nextFiles = 0L
        while (System.currentTimeMillis() < end && !activity.isFinishing) {
            Host.step(50)
            if (System.currentTimeMillis() >= nextFiles) {
                nextFiles = System.currentTimeMillis() + 1_000
                Host.published(activity)
            }
            RandomAccessFile(remote, "r").use { file ->
                file.seek(read)
                generateSequence { file.readLine() }.forEach { line ->
                    keys[line.trim()]?.let { println("key: ${line.trim()}"); press(activity, it) }
                }
                read = file.filePointer
            }
            val texts = Host.texts(activity)
            if (texts != shown) {
                shown = texts
                println("screen: " + texts.joinToString(" | "))
            }
            if (System.currentTimeMillis() >= nextShot) {
                nextShot = System.currentTimeMillis() + 3_000
                val file = File(screens, "screen-%03d.png".format(++shots))
                Host.screenshot(activity, file)
                file.copyTo(File(screens, "latest.png"), true)
            }
        }
        controller.pause().stop().destroy()
        println("host: stopped after $shots screenshots")
    }

    // As the TV delivers it: to the dialog on top, else the activity; an unhandled D-pad key moves
    // focus the way the view system would.
    private fun press(activity: Activity, code: Int) {
        val dialog = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }
        val target: (KeyEvent) -> Boolean = dialog?.let { it::dispatchKeyEvent } ?: activity::dispatchKeyEvent
        val handled = target(KeyEvent(KeyEvent.ACTION_DOWN, code))
        target(KeyEvent(KeyEvent.ACTION_UP, code))
        if (handled) return
        val direction = when (code) {
            KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP
            KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
            KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT
            KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
            else -> return
        }
        val root = (dialog?.window ?: activity.window).decorView as ViewGroup
        val next = FocusFinder.getInstance().findNextFocus(root, root.findFocus(), direction)
        next?.requestFocus(direction)
    }
}
