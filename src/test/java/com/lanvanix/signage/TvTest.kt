/*
 * Base class for Robolectric tests of HomeActivity: before every test it calls Host.startStandIn,
 * requests the operator reset path, installs AndroidKeyStoreStandIn and calls Host.tv with the
 * application, in that order. A test then calls launch or pair to build the activity, and must do
 * so before anything reads activity or shows. The other helpers send operator paths through
 * Host.operator and parse its replies with org.json.
 */
package com.lanvanix.signage

import android.content.Intent
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** A TV running HomeActivity against a fresh stand-in, as the start command runs it. */
abstract class TvTest {
    /**
     * Set only by launch; reading activity before launch throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var controller: ActivityController<HomeActivity>
    protected val activity: HomeActivity get() = controller.get()
    protected val app get() = RuntimeEnvironment.getApplication()
    /**
     * Resolved once against the JVM's working directory, so relative names passed to publish point
     * into this folder.
     */
    protected val media: File = File("src/test/resources/media").absoluteFile

    @Before
    fun standIn() {
        Host.startStandIn()
        Host.operator("/operator/reset")
        AndroidKeyStoreStandIn.install()
        Host.tv(app)
    }

    @After
    fun close() {
        // Teardown also works for tests that never launched and for ones whose activity is already
        // destroyed; only a live activity goes through pause, stop and destroy.
        if (::controller.isInitialized && !activity.isDestroyed) controller.pause().stop().destroy()
    }

    protected fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)) {
        // setup drives the activity through create, start and resume until it is visible, and the
        // window is then given focus.
        controller = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().windowFocusChanged(true)
    }

    /** Publishes files from the test media as a playlist, each image shown for a second. */
    protected fun publish(vararg files: String, options: String = "duration_ms=1000"): JSONObject {
        // Relative names are put under media and absolute paths are kept, so publish("red.png",
        // "b.png") gives "file=<media>/red.png&file=<media>/b.png".
        val query = files.joinToString("&") { "file=" + File(it).let { f -> if (f.isAbsolute) f else File(media, it) }.path }
        return JSONObject(Host.operator("/operator/publish?$query&$options")).also { Host.published(app) }
    }

    /**
     * Substring match on any text Host.texts returns, so "Rede" also matches a longer line that
     * contains it.
     */
    protected fun shows(text: String) = Host.texts(activity).any { it.contains(text) }

    /** Starts the app and pairs it from the code on its screen, as the operator would. */
    protected fun pair(): JSONObject {
        launch()
        var code: String? = null
        // The condition stores the first text that is exactly six characters from A–Z and 2–9,
        // such as "K7PQ2Z", and holds once one is found; if Host.until returns false the assertion
        // fails.
        assertTrue(Host.until { Host.texts(activity).firstOrNull { it.matches(Regex("[A-Z2-9]{6}")) }.also { code = it } != null })
        return JSONObject(Host.operator("/operator/pair?code=$code"))
    }

    protected fun events(): List<JSONObject> = JSONArray(Host.operator("/operator/events", "GET")).let { list ->
        List(list.length()) { list.getJSONObject(it) }
    }

    /**
     * Sorted by report_sequence rather than list order; only presenting events are kept, so an
     * occurrence shown twice appears twice.
     */
    protected fun presented(): List<String> = events().sortedBy { it.getLong("report_sequence") }.filter { it.getString("state") == "presenting" }.map { it.getString("occurrence_id") }

    protected fun status(): JSONObject = JSONObject(Host.operator("/operator/status", "GET"))
}
