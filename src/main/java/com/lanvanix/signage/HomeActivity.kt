/*
 * Runs the player screen: DeviceEngine calls back through its Listener methods, and the activity
 * answers either by showing the intro with a message or by playing a Slot's publication item by
 * item. Images show on an ImageView for their duration through a delayed runnable on the main
 * handler. Videos play through a PlaybackSession that is created on first use and draws on a
 * TextureView. Either kind ends in boundary(), which asks the engine for a newer slot before
 * moving to the next item. The fields slot, index, item, showing and boundaryToken hold the
 * playback position, and halt() stops the current item without clearing slot or index. Lifecycle
 * calls start and stop the engine and the update checks, and an information dialog edits the local
 * options.
 */
package com.lanvanix.signage

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.TextureView
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import com.lanvanix.signage.model.ImageDuration
import com.lanvanix.signage.model.PlaylistOccurrence
import com.lanvanix.signage.playback.PlaybackSession
import kotlin.math.max
import kotlin.math.min

/**
 * The start: the intro while nothing plays, the pairing screen that the engine drives, and the
 * playback of the active publication, item after item in a loop, on a stage turned by the applied
 * orientation.
 */
class HomeActivity : Activity(), DeviceEngine.Listener {
    /**
     * Runs the image timer and the delayed preview captures; halt() removes itemEnd from it.
     */
    private val main = Handler(Looper.getMainLooper())
    private lateinit var root: FrameLayout
    private lateinit var engine: DeviceEngine
    private var intro: IntroVideoView? = null
    private lateinit var welcome: LinearLayout
    private lateinit var code: TextView
    private lateinit var detail: TextView
    private lateinit var stage: Stage
    private lateinit var picture: ImageView
    private lateinit var video: TextureView
    private var session: PlaybackSession? = null
    /**
     * The publication that plays, or null while the intro shows; pairing and sync messages are
     * ignored while it is set.
     */
    private var slot: Slot? = null
    /**
     * Position in slot.publication.items; play() resets it to 0 and each boundary advances it
     * modulo the item count.
     */
    private var index = 0
    /**
     * The occurrence last passed to show(), read by the player listener, by scaleVideo and by
     * capture's validity check.
     */
    private var item: Occurrence? = null
    /**
     * Applied orientation in degrees, handed to Stage, to the dialogs and to preview uploads.
     */
    private var angle = 0
    // True while an item shows; false while stopped by the lease or waiting at a boundary.
    private var showing = false
    /**
     * Raised by halt() and by each boundary(); an engine.boundary answer runs only if the token it
     * captured is still current, so a halt or a later boundary discards it.
     */
    private var boundaryToken = 0
    /**
     * True between onStart and onStop, so an intro created in that span by unavailable() or an
     * expired lease starts playing at once.
     */
    private var hasStarted = false
    /**
     * Source frame size reported by the player, 0 until known; scaleVideo does nothing while
     * either value is 0.
     */
    private var videoWidth = 0
    private var videoHeight = 0
    /**
     * One shared instance, so removeCallbacks in halt() cancels the pending image timer.
     */
    private val itemEnd = Runnable { boundary() }
    private lateinit var options: DeviceOptions
    private lateinit var kiosk: KioskController
    private lateinit var preview: PlaybackPreview
    /**
     * Numbers the preview captures; it grows by one for each item shown while preview is on.
     */
    private var sequence = 0
    /**
     * Kept so configurationChanged can refresh the text of an open dialog; both fields are cleared
     * on dismiss.
     */
    private var information: AlertDialog? = null
    private var informationBody: TextView? = null
    private lateinit var updates: AppUpdates
    private lateinit var updateAction: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_SBSIG)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        root = findViewById<FrameLayout>(R.id.home_root)!!
        findViewById<TextView>(R.id.version)!!.text = getString(R.string.version_label, BuildConfig.VERSION_NAME)
        picture = ImageView(this)
        video = layoutInflater.inflate(R.layout.player_surface, null) as TextureView
        // Rescales on every layout change, including the re-measure that a new Stage angle
        // triggers.
        video.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> scaleVideo() }
        // The picture sits above the video and only one of them is visible per item; the stage
        // stays hidden until the first item shows.
        stage = Stage(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(video, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(picture, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            visibility = View.GONE
        }
        // Index 0 puts the stage at the bottom of root, beneath the views from the layout; the
        // intro, also added at index 0, ends up beneath the stage.
        root.addView(stage, 0, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        showIntro()
        // Dialogs turn by the orientation last applied, as the intro does, until content plays.
        angle = checkNotNull(intro).orientation
        welcome = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setBackgroundColor(Color.argb(200, 4, 16, 40))
            setPadding(48, 32, 48, 32)
            addView(text(getString(R.string.welcome_title), 30f, true))
            addView(text(getString(R.string.welcome_body), 18f))
            // The pairing code, hidden until message() receives a non-null code.
            code = text("", 56f, true).apply { letterSpacing = 0.2f; visibility = View.GONE }
            addView(code)
            detail = text("", 16f)
            addView(detail)
        }
        // Added last, so the message box draws over both the intro and the stage.
        root.addView(welcome, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
        KioskBootInfo.opened(this, intent)
        options = DeviceOptions(this)
        kiosk = KioskController(this)
        preview = PlaybackPreview(this, root, { video }, { picture })
        findViewById<View>(R.id.device_information)!!.setOnClickListener { showInformation() }
        updateAction = findViewById<Button>(R.id.app_update_action)!!
        // The listener reads updates only when clicked, and updates is assigned on the next line.
        updateAction.setOnClickListener { updates.install(this) }
        updates = AppUpdates(this, changed = { showUpdate() })
        engine = DeviceEngine(this, this)
    }

    /** The update button shows while an update waits or the phase asks for the user. */
    private fun showUpdate() {
        val user = AppUpdateState.phase(this) in setOf("ready", "confirmation", "permission")
        updateAction.visibility = if (updates.pending() || user) View.VISIBLE else View.GONE
        updateAction.text = updates.status()
    }

    override fun appUpdateRequested(requestId: String, versionCode: Long) {
        updates.acceptRemote(requestId, versionCode)
    }

    /** The panel asked for an update that Android must first be allowed to install. */
    private fun askInstallPermission() {
        val dialog = AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(updates.status())
            .setPositiveButton("Autorizar") { _, _ -> updates.requestPermission(this) }
            .setNegativeButton(R.string.close, null).create()
        dialog.show()
        OrientedDialogs.apply(dialog, angle, window.decorView.systemUiVisibility)
    }

    private fun informationText() = getString(
        R.string.device_information_body, BuildConfig.VERSION_NAME, runtimeCapabilities(),
        KioskBootInfo.description(this), kiosk.description(), AppUpdateState.status(this),
    )

    /** Version, capabilities, kiosk, boot and update status, with the TV's own switches. */
    private fun showInformation() {
        val body = text(informationText(), 15f).apply { gravity = Gravity.START }
        val remotePreview = CheckBox(this).apply { text = "Prévia remota da tela"; isChecked = options.preview }
        val kioskMode = CheckBox(this).apply { text = "Modo quiosque"; isChecked = options.kiosk }
        // Each change writes both checkbox states together; kiosk setup runs only when the kiosk
        // box is turned on, never when it is turned off or when preview changes.
        val changed = { turnedKioskOn: Boolean ->
            options.local(remotePreview.isChecked, kioskMode.isChecked)
            engine.settingsChanged()
            if (turnedKioskOn) kiosk.setup(this)
        }
        remotePreview.setOnCheckedChangeListener { _, _ -> changed(false) }
        kioskMode.setOnCheckedChangeListener { _, on -> changed(on) }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 16, 32, 16)
            // Height 0 with weight 1 gives the scrolling text only the space left over, so the two
            // checkboxes below it stay in view.
            addView(ScrollView(context).apply { addView(body) }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
            addView(remotePreview)
            addView(kioskMode)
        }
        val dialog = AlertDialog.Builder(this).setTitle(R.string.device_information).setView(content)
            .setPositiveButton(R.string.close, null).create()
        // Clearing both fields on dismiss stops configurationChanged from writing into a closed
        // dialog.
        dialog.setOnDismissListener { information = null; informationBody = null }
        information = dialog
        informationBody = body
        dialog.show()
        OrientedDialogs.apply(dialog, angle, window.decorView.systemUiVisibility)
    }

    override fun configurationChanged() {
        kiosk.reconcile(this)
        // Only an open dialog's text is refreshed; with no dialog open this line does nothing.
        informationBody?.text = informationText()
    }

    private fun text(value: String, size: Float, bold: Boolean = false) = TextView(this).apply {
        text = value
        textSize = size
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
        if (bold) typeface = Typeface.DEFAULT_BOLD
        setPadding(0, 8, 0, 8)
    }

    private fun showIntro() {
        // At most one intro exists; calls made while it is present do nothing.
        if (intro != null) return
        intro = IntroVideoView(this, IntroVideoView.savedOrientation(this)).also {
            root.addView(it, 0, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            // onStart has already run, so without this the intro would stay paused until the next
            // start.
            if (hasStarted) it.resumeIntro()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent, so later reads of intent see it.
        setIntent(intent)
        KioskBootInfo.opened(this, intent)
    }

    override fun onStart() {
        super.onStart()
        // Set first, so any intro created by callbacks from this point on starts playing at once.
        hasStarted = true
        KioskBootInfo.activityStarted()
        kiosk.reconcile(this)
        intro?.resumeIntro()
        engine.start()
        updates.start()
    }

    override fun onResume() {
        super.onResume()
        updates.continueConfirmation(this)
    }

    override fun onStop() {
        hasStarted = false
        updates.stop()
        engine.stop()
        intro?.pauseIntro()
        // Stops the item but keeps slot and index.
        halt()
        KioskBootInfo.activityStopped()
        super.onStop()
    }

    override fun onDestroy() {
        engine.close()
        updates.close()
        preview.close()
        information?.dismiss()
        intro?.release()
        session?.close()
        super.onDestroy()
    }

    /** The message screen over the intro; playback, if any, is already stopped. */
    private fun message(code: String?, detail: String) {
        welcome.visibility = View.VISIBLE
        findViewById<View>(R.id.startup_logo)!!.visibility = View.VISIBLE
        // A null code clears and hides the code line.
        this.code.text = code.orEmpty()
        this.code.visibility = if (code == null) View.GONE else View.VISIBLE
        this.detail.text = detail
    }

    override fun pairing(code: String?, detail: String) {
        // Ignored while content plays, so pairing status never covers it.
        if (slot != null) return
        message(code, detail)
    }

    override fun unavailable(detail: String) {
        halt()
        // Unlike halt() alone, this clears slot, so ready() and later boundaries treat nothing as
        // playing.
        slot = null
        stage.visibility = View.GONE
        showIntro()
        message(null, detail)
    }

    override fun syncing(state: String, done: Long, total: Long, error: String?) {
        if (slot != null) return
        message(null, "Sincronizando a playlist: $state, $done de $total bytes." + (error?.let { "\nErro: $it" } ?: ""))
    }

    override fun initial(slot: Slot, angle: Int) {
        play(slot, angle)
    }

    override fun ready() {
        // Promoted at the next boundary; with nothing playing, at once.
        if (slot == null) engine.boundary { next, angle -> next?.let { play(it, angle) } }
    }

    override fun subscriptionChanged(access: PlaybackAccess, angle: Int) {
        when (access) {
            PlaybackAccess.EXPIRED -> {
                // halt() keeps slot and index, so a later ALLOWED can resume the same item.
                halt()
                stage.visibility = View.GONE
                showIntro()
                message(null, "Reprodução bloqueada: a assinatura deste aparelho não permite exibir conteúdo. Fale com o administrador do painel.")
            }
            PlaybackAccess.ALLOWED -> slot?.let { current ->
                if (!showing && engine.mayResume(current)) show()
            }
            // The engine refuses boundaries until the lease is known again, so the current item
            // ends its time and playback waits there.
            PlaybackAccess.CHECKING -> Unit
        }
    }

    private fun play(next: Slot, angle: Int) {
        // Halting first cancels the old timer and raises the token, so answers pending for the
        // previous slot are dropped.
        halt()
        slot = next
        index = 0
        apply(angle)
        show()
    }

    private fun apply(angle: Int) {
        this.angle = angle
        // Setting Stage.angle requests a new layout.
        stage.angle = angle
    }

    /**
     * Any kind other than "image" is treated as video; an image without a duration makes
     * requireNotNull throw.
     */
    private fun occurrence(item: Occurrence): PlaylistOccurrence = if (item.kind == "image") {
        PlaylistOccurrence.Image(item.id, item.assetId, ImageDuration(requireNotNull(item.duration)))
    } else {
        PlaylistOccurrence.Video(item.id, item.assetId)
    }

    private fun show() {
        val current = slot ?: return
        // index stays in range through play() and the modulo in boundary(); Publication.parse
        // refuses a manifest with no items, as RulesTest checks.
        val entry = current.publication.items[index]
        item = entry
        val occurrence = occurrence(entry)
        // first throws if no asset carries the occurrence's asset id.
        val file = engine.mediaFile(current.publication.assets.first { it.id == occurrence.assetId })
        welcome.visibility = View.GONE
        findViewById<View>(R.id.startup_logo)!!.visibility = View.GONE
        stage.visibility = View.VISIBLE
        // The intro is released at the first item; showIntro creates a fresh one if playback later
        // stops.
        intro?.let { root.removeView(it); it.release() }
        intro = null
        // Set before the media starts, so the player listener accepts its events.
        showing = true
        when (occurrence) {
            is PlaylistOccurrence.Image -> {
                // An image that cannot be decoded counts as a failed item; failed() returns Unit,
                // so the return ends show here.
                val bitmap = BitmapFactory.decodeFile(file.path) ?: return failed()
                // Stops a video left over from the previous item.
                session?.player?.stop()
                picture.setImageBitmap(bitmap)
                picture.scaleType = if (entry.fit == "fill") ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
                picture.visibility = View.VISIBLE
                video.visibility = View.INVISIBLE
                // For example, a duration of 5000 ms runs itemEnd five seconds from now.
                main.postDelayed(itemEnd, occurrence.duration.milliseconds)
            }
            is PlaylistOccurrence.Video -> {
                val player = player()
                picture.visibility = View.INVISIBLE
                video.visibility = View.VISIBLE
                // Applies the new item's fit to the last known video size before the new frame
                // size arrives.
                scaleVideo()
                player.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
                player.prepare()
                // A video ends through STATE_ENDED in the player listener, not through a timer.
                player.playWhenReady = true
            }
        }
        engine.presenting(entry.id, 0)
        capture(current, entry)
    }

    /** Once per item while remote preview is on: a screenshot of what plays goes to the panel. */
    private fun capture(current: Slot, entry: Occurrence) {
        if (!options.preview) return
        val number = ++sequence
        // Evaluated later by preview at capture time; it turns false once the item or the slot
        // changes or playback stops.
        val stillValid = { showing && slot == current && item == entry }
        main.postDelayed({
            preview.capture(number, stillValid) { bytes, done -> engine.uploadPreview(bytes, current, entry.id, angle, done) }
        }, 500)
    }

    /**
     * One session is created on the first video and reused after that; volume 0 mutes playback.
     */
    private fun player() = (session ?: PlaybackSession(this).also { created ->
        session = created
        created.player.volume = 0f
        created.player.setVideoTextureView(video)
        created.player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // Checking showing and kind keeps an end event from a halted or replaced video
                // from starting a boundary.
                if (state == Player.STATE_ENDED && showing && item?.kind == "video") boundary()
            }
            override fun onPlayerError(error: PlaybackException) {
                if (showing && item?.kind == "video") failed()
            }
            override fun onVideoSizeChanged(size: VideoSize) {
                videoWidth = size.width
                videoHeight = size.height
                scaleVideo()
            }
        })
    }).player

    // Fit shows the whole picture letterboxed, fill crops it to fill the stage.
    private fun scaleVideo() {
        val width = video.width.toFloat()
        val height = video.height.toFloat()
        // Returns until the view size and the video size are both known; the layout and size
        // listeners call it again later.
        if (width <= 0f || height <= 0f || videoWidth <= 0 || videoHeight <= 0) return
        val fill = item?.fit == "fill"
        // Example: a 1080x1920 view and a 1280x720 video give min(0.84375, 2.667) = 0.84375 for
        // fit and 2.667 for fill.
        val scale = if (fill) max(width / videoWidth, height / videoHeight) else min(width / videoWidth, height / videoHeight)
        video.setTransform(Matrix().apply {
            // The transform rescales the frame the view stretches to its bounds: fit above gives x
            // 1 and y 0.316 (a 1080x607.5 band), fill gives x 3.16 and y 1. Both pivot at the
            // centre.
            setScale(videoWidth * scale / width, videoHeight * scale / height, width / 2f, height / 2f)
        })
    }

    /** Stops the item that shows, keeping the slot and position in the playlist. */
    private fun halt() {
        showing = false
        // Raising the token drops any boundary answer still pending.
        boundaryToken++
        main.removeCallbacks(itemEnd)
        session?.player?.stop()
    }

    private fun failed() {
        halt()
        // The error is reported before the fallback; which publication plays next is left to the
        // engine.
        engine.mediaError()
        engine.fallback()
    }

    /** At each item's end: a new slot plays from its first item, otherwise the next item. */
    private fun boundary() {
        // Cleared at once, so a second end or error event that arrives while the engine answers is
        // ignored.
        showing = false
        updates.atMediaBoundary(this)
        updates.handleRemoteBoundary(this) { askInstallPermission() }
        val token = ++boundaryToken
        engine.boundary { next, angle ->
            if (token != boundaryToken) return@boundary
            if (next != null) {
                play(next, angle)
            } else {
                val current = slot ?: return@boundary
                // Example: with 3 items, index 2 wraps to (2 + 1) % 3 = 0.
                index = (index + 1) % current.publication.items.size
                // The angle is applied even when the slot stays, so a new orientation takes effect
                // at a boundary.
                apply(angle)
                show()
            }
        }
    }

    /** Turns its content by the angle, with the sides swapped for 90 and 270, as IntroVideoView does. */
    private class Stage(context: Context) : FrameLayout(context) {
        var angle = 0
            set(value) {
                field = value
                requestLayout()
            }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            val height = MeasureSpec.getSize(heightMeasureSpec)
            setMeasuredDimension(width, height)
            val turned = angle != 0
            val spec = { size: Int -> MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY) }
            // Each child is measured at exactly the stage size, with width and height exchanged
            // whenever the angle is not 0.
            for (i in 0 until childCount) getChildAt(i).measure(spec(if (turned) height else width), spec(if (turned) width else height))
        }

        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            for (i in 0 until childCount) getChildAt(i).apply {
                // Example: a 1920x1080 stage at 90 holds a 1080x1920 child laid out at (420, -420,
                // 1500, 1500), which then turns 90 degrees about its centre to cover the stage.
                val x = (right - left - measuredWidth) / 2
                val y = (bottom - top - measuredHeight) / 2
                layout(x, y, x + measuredWidth, y + measuredHeight)
                rotation = angle.toFloat()
            }
        }
    }
}
