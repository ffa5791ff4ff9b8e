/*
 * Takes a downscaled snapshot of the activity's screen, JPEG-encodes it on one worker thread and
 * passes the bytes to a caller's sender, with at most one capture in flight. capture() fills the
 * bitmap by PixelCopy on API 26 and later, or otherwise by drawing the root view and layering the
 * video frame and overlay through previewTransform. Every outcome then goes through done(), which
 * either clears the state or compresses the bitmap and posts the send back to the main thread.
 */
package com.lanvanix.signage

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.TextureView
import android.view.View
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

internal class PlaybackPreview(
    private val activity: Activity,
    private val root: View,
    private val texture: () -> TextureView?,
    private val overlay: () -> View?
) {
    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor()
    private val busy = AtomicBoolean(false)
    private var lastSequence = -1
    @Volatile private var closed = false
    fun reset() { lastSequence = -1 }
    fun capture(sequence: Int, stillValid: () -> Boolean, send: (ByteArray, (Boolean) -> Unit) -> Unit) {
        // A repeated sequence is skipped, and winning the compare-and-set claims the busy flag,
        // which every later exit must clear.
        if (closed || !activity.hasWindowFocus() || !stillValid() || sequence == lastSequence || !busy.compareAndSet(false, true)) return
        val largest = max(root.width, root.height)
        if (largest <= 0) { busy.set(false); return }
        lastSequence = sequence
        // Caps the longer side at 640 pixels without upscaling: a 1920x1080 root gives scale 1/3
        // and a 640x360 bitmap, while a 400x300 root keeps scale 1.
        val scale = min(1f, 640f / largest)
        val bitmap = try {
            Bitmap.createBitmap((root.width * scale).roundToInt().coerceAtLeast(1), (root.height * scale).roundToInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        } catch (_: OutOfMemoryError) { busy.set(false); return }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) try {
            PixelCopy.request(activity.window, bitmap, { done(stillValid, bitmap, send, it == PixelCopy.SUCCESS) }, main)
        } catch (_: RuntimeException) {
            done(stillValid, bitmap, send, false)
        }
        else try {
            val canvas = Canvas(bitmap); canvas.drawColor(Color.BLACK); canvas.scale(scale, scale); root.draw(canvas)
            val video = texture()?.takeIf { it.isAvailable && it.isShown }
            if (video != null) {
                // The frame is fetched at the scaled size but drawn into the view's unscaled
                // bounds, because the canvas already carries the scale.
                val frame = video.getBitmap((video.width * scale).roundToInt().coerceAtLeast(1), (video.height * scale).roundToInt().coerceAtLeast(1))
                    ?: return done(stillValid, bitmap, send, false)
                try {
                    val matrix = previewTransform(video, root)
                    canvas.save()
                    canvas.concat(matrix)
                    canvas.drawBitmap(frame, null, RectF(0f, 0f, video.width.toFloat(), video.height.toFloat()), Paint(Paint.FILTER_BITMAP_FLAG))
                    canvas.restore()
                } finally { frame.recycle() }
                val overlayView = overlay()?.takeIf { it.isShown }
                if (overlayView != null) {
                    canvas.save()
                    canvas.concat(previewTransform(overlayView, root))
                    overlayView.draw(canvas)
                    canvas.restore()
                }
            }
            done(stillValid, bitmap, send, true)
        } catch (_: RuntimeException) { done(stillValid, bitmap, send, false) } catch (_: OutOfMemoryError) { done(stillValid, bitmap, send, false) }
    }
    private fun done(stillValid: () -> Boolean, bitmap: Bitmap, send: (ByteArray, (Boolean) -> Unit) -> Unit, ok: Boolean) {
        if (!ok || closed || !stillValid()) {
            bitmap.recycle(); lastSequence = -1; busy.set(false); return
        }
        worker.execute {
            try {
                val output = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, output)
                // Output above 131072 bytes is re-encoded at quality 40, and anything still too
                // large is dropped on the main thread.
                if (output.size() > 131072) { output.reset(); bitmap.compress(Bitmap.CompressFormat.JPEG, 40, output) }
                val bytes = output.toByteArray()
                main.post {
                    if (closed || !stillValid() || bytes.size > 131072) { busy.set(false); return@post }
                    // busy stays set until the sender reports back, and a rejection clears
                    // lastSequence so the same sequence can be captured again.
                    send(bytes) { accepted -> if (!accepted) lastSequence = -1; busy.set(false) }
                }
            } finally {
                bitmap.recycle()
            }
        }
    }
    fun close() { closed = true; worker.shutdown() }
}

/**
 * Maps a view's local coordinates into root's by recursing up the parents, with each level
 * pre-applying the view's offset in its parent less the parent's scroll, then the view's own
 * matrix. A view at (10, 20) directly under an unscrolled root with identity matrices gives
 * translate(10, 20). A view outside root throws, which capture treats as a failed snapshot.
 */
fun previewTransform(view: View, root: View): Matrix {
    if (view === root) return Matrix()
    val parent = view.parent as? View ?: throw IllegalArgumentException("Capture is outside the player")
    return previewTransform(parent, root).apply {
        preTranslate((view.left - parent.scrollX).toFloat(), (view.top - parent.scrollY).toFloat())
        preConcat(view.matrix)
    }
}
