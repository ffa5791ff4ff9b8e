package com.lanvanix.signage

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The start: the intro while nothing plays, the pairing screen that the engine drives, and the
 * engine's life tied to the activity's.
 */
class HomeActivity : Activity(), DeviceEngine.Listener {
    private lateinit var root: FrameLayout
    private lateinit var engine: DeviceEngine
    private var intro: IntroVideoView? = null
    private lateinit var welcome: LinearLayout
    private lateinit var code: TextView
    private lateinit var detail: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_SBSIG)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        root = findViewById<FrameLayout>(R.id.home_root)!!
        findViewById<TextView>(R.id.version)!!.text = getString(R.string.version_label, BuildConfig.VERSION_NAME)
        intro = IntroVideoView(this, IntroVideoView.savedOrientation(this)).also {
            root.addView(it, 0, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
        welcome = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setBackgroundColor(Color.argb(200, 4, 16, 40))
            setPadding(48, 32, 48, 32)
            addView(text(getString(R.string.welcome_title), 30f, true))
            addView(text(getString(R.string.welcome_body), 18f))
            code = text("", 56f, true).apply { letterSpacing = 0.2f; visibility = View.GONE }
            addView(code)
            detail = text("", 16f)
            addView(detail)
        }
        root.addView(welcome, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
        KioskBootInfo.opened(this, intent)
        engine = DeviceEngine(this, this)
    }

    private fun text(value: String, size: Float, bold: Boolean = false) = TextView(this).apply {
        text = value
        textSize = size
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
        if (bold) typeface = Typeface.DEFAULT_BOLD
        setPadding(0, 8, 0, 8)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        KioskBootInfo.opened(this, intent)
    }

    override fun onStart() {
        super.onStart()
        KioskBootInfo.activityStarted()
        intro?.resumeIntro()
        engine.start()
    }

    override fun onStop() {
        engine.stop()
        intro?.pauseIntro()
        KioskBootInfo.activityStopped()
        super.onStop()
    }

    override fun onDestroy() {
        engine.close()
        intro?.release()
        super.onDestroy()
    }

    override fun pairing(code: String?, detail: String) {
        welcome.visibility = View.VISIBLE
        findViewById<View>(R.id.startup_logo)!!.visibility = View.VISIBLE
        this.code.text = code.orEmpty()
        this.code.visibility = if (code == null) View.GONE else View.VISIBLE
        this.detail.text = detail
    }

    override fun initial(slot: Slot, angle: Int) {}

    override fun ready() {}
}
