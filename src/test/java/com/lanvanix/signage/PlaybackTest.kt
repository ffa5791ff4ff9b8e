/*
 * Robolectric tests of playback against the test server: resumed downloads and the item loop, an
 * orientation change at a boundary, lease blocking and expiry, an offline restart from the cached
 * slot with event ordering, and fallback after a media error. Each test publishes media, pairs,
 * then waits with Host.until on what the screen or the server shows.
 */
package com.lanvanix.signage

import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackTest : TvTest() {
    // The player's surface; the intro has one of its own.
    private fun video(view: View = activity.window.decorView): TextureView? = when (view) {
        is TextureView -> view
        is IntroVideoView -> null
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { video(view.getChildAt(it)) }
        else -> null
    }

    /**
     * Playing means the surface's parent, the stage, is shown.
     */
    private fun playing() = video()?.let { (it.parent as View).isShown } == true

    @Test
    fun syncsWithAResumedDownloadAndPlaysTheItemsInALoop() {
        publish("red.png", "clip.mp4")
        // Downloads cut short earlier: the clip's first bytes, and the whole image stopped before its rename.
        val clip = File(media, "clip.mp4").readBytes()
        val image = File(media, "red.png").readBytes()
        val staging = File(app.filesDir, "staging").apply { mkdirs() }
        // The clip keeps only its first 1000 bytes under the .part name; the image is complete but
        // still has that name.
        staging.resolve("${sha(clip)}.part").writeBytes(clip.copyOf(1000))
        staging.resolve("${sha(image)}.part").writeBytes(image)
        pair()
        assertTrue(Host.until(60_000) { presented().size >= 3 })
        val order = presented()
        // With two items the presentations alternate: the first and third match, the second
        // differs.
        assertNotEquals(order[0], order[1])
        assertEquals(order[0], order[2])
        // The server counts exactly one ranged response, for the resumed clip.
        assertEquals(1, status().getInt("partial_responses"))
        assertTrue(events().any { it.getString("sync_state") == "ready" && it.getLong("sync_bytes_total") > 0 })
    }

    @Test
    fun appliesANewOrientationAtABoundary() {
        publish("red.png", "green.jpg")
        pair()
        assertTrue(Host.until { playing() })
        assertEquals(0f, video()!!.rotation)
        Host.operator("/operator/orientation?angle=90")
        // The new angle shows only after the current item ends, hence the longer wait; it is also
        // saved for the intro.
        assertTrue(Host.until(30_000) { video()!!.rotation == 90f })
        assertEquals(90, IntroVideoView.savedOrientation(app))
    }

    @Test
    fun leaseBlocksPlaybackAndExpiresAtItsDeadline() {
        publish("red.png")
        Host.operator("/operator/lease?allowed=false")
        pair()
        assertTrue(Host.until { shows("Reprodução bloqueada") })
        assertTrue(presented().isEmpty())
        // Allowed again with a block due after 25000 ms: playback resumes, then stops at the
        // deadline.
        Host.operator("/operator/lease?allowed=true&block_in_ms=25000")
        assertTrue(Host.until(30_000) { playing() && !shows("Reprodução bloqueada") })
        assertTrue(Host.until(30_000) { shows("Reprodução bloqueada") && !playing() })
    }

    @Test
    fun restartsOfflineFromTheCachedSlotAndSendsTheNewestEventFirst() {
        publish("red.png")
        pair()
        assertTrue(Host.until { playing() })
        // Destroyed while online, then relaunched offline so that it plays from the stored slot.
        controller.pause().stop().destroy()
        Host.operator("/operator/offline?on=true")
        val before = events().size
        launch()
        assertTrue(Host.until { playing() })
        Host.step(2_000)
        Host.operator("/operator/offline?on=false")
        assertTrue(Host.until(30_000) { events().size >= before + 3 })
        val batch = events().drop(before).map { it.getLong("report_sequence") }
        // In the batch sent after reconnecting, the first event has the highest report_sequence
        // and the rest follow in ascending order.
        assertEquals(batch.max(), batch[0])
        assertEquals(batch.drop(1).sorted(), batch.drop(1))
    }

    @Test
    fun anItemThatCannotPlayFallsBackToThePreviousPublication() {
        val first = publish("red.png").getString("publication_id")
        pair()
        assertTrue(Host.until { playing() })
        // A clip whose header reads but whose samples end early.
        val broken = File(app.cacheDir, "broken.mp4").apply {
            // Keeps two thirds of the clip's bytes.
            writeBytes(File(media, "clip.mp4").readBytes().let { it.copyOf(it.size * 2 / 3) })
        }
        publish(broken.path)
        assertTrue(Host.until(40_000) { events().any { it.optString("error") == "MEDIA_PREPARE_FAILED" } })
        // After the failure, playback continues with the first publication active again.
        assertTrue(Host.until(30_000) { playing() && events().last().getString("active_publication_id") == first })
    }
}
