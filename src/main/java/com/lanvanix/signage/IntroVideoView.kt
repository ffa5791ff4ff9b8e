/*
 * Plays a muted, looping intro video inside an inner frame that is rotated to the requested
 * orientation, with a poster and brand overlay on top until the first video frame renders.
 * resumeIntro builds an ExoPlayer on demand. The compatibility clip replaces the HD clip when no
 * high-resolution hardware AVC decoder is found, when a software decoder gets initialized, or on
 * the first setup or playback error; a second failure marks the video unavailable. pauseIntro
 * saves the position and destroys the player, so every resume builds a new one. Listeners ignore
 * events from a player that is no longer current, and state() reports playback details as JSON.
 */
package com.lanvanix.signage

import android.content.Context
import android.graphics.Color
import android.graphics.Matrix
import android.media.MediaCodecList
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.RawResourceDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import kotlin.math.max
import org.json.JSONObject

class IntroVideoView(
    context: Context, val orientation: Int, private val primaryOverride: Uri? = null
) : FrameLayout(context) {
    private val surface = FrameLayout(context)
    private val texture = TextureView(context)
    private val poster = IntroPosterView(context); private val logo = SignageBrandView(context, orientation != 0)
    private var player: ExoPlayer? = null; private var running = false; private var backup = false; private var unavailable = false
    internal var released = false
        private set
    private var resumePosition = 0L
    internal var firstFrame = false
        private set
    /**
     * These are the starting dimensions for the crop until onVideoSizeChanged reports the real
     * size; they match the size the hardware decoder check tests.
     */
    private var decoder = ""; private var videoWidth = 1536; private var videoHeight = 864
    /**
     * Only 0, 90 and 270 are accepted, and the inner surface is rotated by that many degrees about
     * its centre.
     */
    init { require(orientation in setOf(0, 90, 270)); setBackgroundColor(Color.rgb(6, 25, 79)); clipChildren = false; clipToPadding = false
        surface.clipChildren = true
        addView(surface, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        surface.addView(texture, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        surface.addView(poster, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        surface.addView(logo, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        surface.rotation = orientation.toFloat(); texture.isOpaque = true; texture.isFocusable = false
        surface.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> updateCrop() }
        contentDescription = "SBX Signage · abertura em vídeo" }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec); val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
        // For 90 or 270 the surface is measured with width and height swapped, so that it covers
        // the view once rotated; a 1080x1920 view gets a 1920x1080 surface.
        val base = if (orientation == 0) width else height; val cross = if (orientation == 0) height else width
        surface.measure(
            MeasureSpec.makeMeasureSpec(base, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(cross, MeasureSpec.EXACTLY)
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // The offsets can be negative when the sides are swapped: for a 1080x1920 view and a
        // 1920x1080 surface, x = (1080 - 1920) / 2 = -420 and y = 420, which centres the surface
        // so its rotation lines up with the view.
        val x = (right - left - surface.measuredWidth) / 2; val y = (bottom - top - surface.measuredHeight) / 2
        surface.layout(x, y, x + surface.measuredWidth, y + surface.measuredHeight)
        updateCrop()
    }

    /**
     * Applies a centre-crop, because a TextureView stretches the video to its bounds. With a
     * 1920x1200 texture and 1536x864 video, scale = max(1.25, 1.389) = 1.389. That gives a matrix
     * scale of 1.111 on x and 1.0 on y, so the overflow is trimmed equally from the left and
     * right.
     */
    private fun updateCrop() {
        val width = texture.width.toFloat(); val height = texture.height.toFloat()
        if (width <= 0f || height <= 0f || videoWidth <= 0 || videoHeight <= 0) return
        val scale = max(width / videoWidth, height / videoHeight)
        texture.setTransform(Matrix().apply {
            setScale(videoWidth * scale / width, videoHeight * scale / height, width / 2f, height / 2f)
        })
    }

    fun resumeIntro(positionMs: Long = resumePosition) {
        // The start position is wrapped into 0 to 7999 ms; for example, 9500 becomes 1500.
        if (released) return; running = true; resumePosition = positionMs.coerceAtLeast(0L) % 8_000L
        // A player is built only when none exists and the video has not been marked unavailable;
        // otherwise an existing player simply resumes.
        if (player == null && !unavailable) prepare(); player?.playWhenReady = true
    }

    private fun prepare() {
        if (released || !running) return
        // Once backup is set it stays set. The decoder probe runs only when no primaryOverride is
        // given, so an override is never replaced at this step.
        try { backup = backup || primaryOverride == null && !hasHighResolutionHardwareDecoder()
            // Decoder fallback lets the player try the next decoder if one fails to initialize.
            // Sorting by the negated flag puts hardware-accelerated decoders first.
            val renderers = DefaultRenderersFactory(context.applicationContext).setEnableDecoderFallback(true)
                .setMediaCodecSelector { mime, secure, tunneling ->
                    MediaCodecSelector.DEFAULT.getDecoderInfos(mime, secure, tunneling).sortedBy { !it.hardwareAccelerated }
                }
            // The player is assigned before any listener is attached, so the player !== owned
            // guards match from the first callback.
            val owned = ExoPlayer.Builder(context.applicationContext, renderers).build(); player = owned
            owned.volume = 0f; owned.repeatMode = Player.REPEAT_MODE_ONE
            owned.addAnalyticsListener(object : AnalyticsListener {
                override fun onVideoDecoderInitialized(
                    eventTime: AnalyticsListener.EventTime, decoderName: String,
                    initializedTimestampMs: Long, initializationDurationMs: Long
                ) { if (player !== owned || released) return; decoder = decoderName
                    Log.i("SBSIG_STARTUP", "intro_decoder=$decoderName backup=$backup")
                    val lower = decoderName.lowercase()
                    // If the chosen decoder's name looks like a software codec, the player
                    // switches to the compatibility clip and restarts at the saved resumePosition,
                    // not at the current playback time.
                    if (!backup && (lower.startsWith("omx.google.") || lower.startsWith("c2.android.") ||
                            lower.startsWith("c2.google.") || lower.contains("ffmpeg") || lower.contains(".sw."))) {
                        backup = true; owned.setMediaItem(MediaItem.fromUri(RawResourceDataSource.buildRawResourceUri(R.raw.intro_compat)))
                        owned.seekTo(resumePosition); owned.prepare(); owned.playWhenReady = running } } })
            owned.addListener(object : Player.Listener {
                override fun onVideoSizeChanged(videoSize: VideoSize) { if (player !== owned || released) return
                    videoWidth = videoSize.width; videoHeight = videoSize.height; updateCrop() }
                override fun onRenderedFirstFrame() { if (player !== owned || released) return; firstFrame = true
                    // The poster is hidden on the next animation frame, after rechecking that this
                    // player is still current and the view is not released.
                    poster.postOnAnimation { if (firstFrame && !released && player === owned) poster.visibility = View.INVISIBLE }
                    Log.i("SBSIG_STARTUP", "intro_video_first_frame orientation=$orientation size=${videoWidth}x$videoHeight backup=$backup") }
                override fun onPlayerError(error: PlaybackException) { if (player !== owned || released) return
                    Log.w("SBSIG_STARTUP", "intro_video_error code=${error.errorCode} backup=$backup")
                    poster.visibility = View.VISIBLE; firstFrame = false
                    // The first error switches the player to the compatibility clip. An error
                    // while already on backup disposes the player and sets unavailable, so
                    // resumeIntro will not build another one.
                    if (!backup) { backup = true
                        owned.setMediaItem(MediaItem.fromUri(RawResourceDataSource.buildRawResourceUri(R.raw.intro_compat)))
                        owned.seekTo(resumePosition); owned.prepare(); owned.playWhenReady = running }
                    else { unavailable = true; disposePlayer() } } })
            owned.setVideoTextureView(texture)
            val uri = if (backup) RawResourceDataSource.buildRawResourceUri(R.raw.intro_compat)
                      else primaryOverride ?: RawResourceDataSource.buildRawResourceUri(R.raw.intro_hd)
            owned.setMediaItem(MediaItem.fromUri(uri)); owned.seekTo(resumePosition); owned.prepare(); owned.playWhenReady = running
        } catch (_: RuntimeException) { disposePlayer(); poster.visibility = View.VISIBLE
            if (!backup) { backup = true; prepare() } else unavailable = true
        } catch (_: LinkageError) { unavailable = true; disposePlayer(); poster.visibility = View.VISIBLE }
    }

    // True when a hardware AVC decoder can play 1536x864 at 25 fps.
    private fun hasHighResolutionHardwareDecoder(): Boolean = try {
        MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos.any { info ->
            !info.isEncoder && info.supportedTypes.any { it.equals("video/avc", true) } && run {
                val lower = info.name.lowercase()
                // From Android Q the platform flag decides; older versions use the same name
                // prefixes that the decoder-initialization check applies during playback.
                val hardware = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) info.isHardwareAccelerated
                else !lower.startsWith("omx.google.") && !lower.startsWith("c2.android.") &&
                    !lower.startsWith("c2.google.") && !lower.contains("ffmpeg") && !lower.contains(".sw.")
                hardware && info.getCapabilitiesForType("video/avc").videoCapabilities
                    ?.areSizeAndRateSupported(1536, 864, 25.0) == true
            }
        }
    } catch (_: Exception) {
        false
    } catch (_: LinkageError) {
        false
    }

    fun pauseIntro() {
        // The position is read before disposePlayer clears the player, so the next resumeIntro
        // continues near the same point.
        running = false; player?.let { resumePosition = it.currentPosition.coerceAtLeast(0L) % 8_000L }
        disposePlayer(); firstFrame = false; poster.visibility = View.VISIBLE
    }

    /**
     * The field is cleared before release, so callbacks from the old player fail their player ===
     * owned checks.
     */
    private fun disposePlayer() { val p = player ?: return; player = null
        try { p.clearVideoTextureView(texture); p.release() } catch (_: RuntimeException) {} }

    internal fun state(): JSONObject {
        // With no player the counters are null, and the frame counts are reported as 0.
        val counters = player?.videoDecoderCounters
        return JSONObject().put("orientation", orientation).put("renderer", "native-mp4")
            .put("first_frame", firstFrame).put("backup", backup).put("unavailable", unavailable)
            .put("decoder", decoder).put("width", videoWidth).put("height", videoHeight)
            .put("position_ms", player?.currentPosition ?: resumePosition)
            .put("rendered_frames", counters?.renderedOutputBufferCount ?: 0)
            .put("dropped_frames", counters?.droppedBufferCount ?: 0)
            .put("playing", player?.isPlaying ?: false).put("released", released)
    }

    /**
     * release can be called more than once safely; afterwards resumeIntro and prepare return
     * immediately.
     */
    fun release() { if (released) return; pauseIntro(); released = true }

    companion object {
        /**
         * Returns 0 when the database file does not exist, when there is no saved configuration,
         * or on any exception; LocalData is closed in every case where it was opened.
         */
        fun savedOrientation(context: Context): Int =
            if (!context.getDatabasePath("sbsig.db").exists()) 0 else try {
                val data = LocalData(context)
                try {
                    data.latestDisplayConfiguration()?.getInt("orientation") ?: 0
                } finally {
                    data.close()
                }
            } catch (_: Exception) {
                0
            }
    }
}
