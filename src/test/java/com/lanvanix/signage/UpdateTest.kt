/*
 * Robolectric tests of app updates built on TvTest: each test offers an APK from target/update
 * through the operator offer path and then watches AppUpdateState and the update button. One test
 * installs through the button, one checks refusals of another signer's APK and of a changed spec
 * given to AppUpdateVerifier, and one pairs with a pending update request and waits for it to be
 * applied and reported in the events.
 */
package com.lanvanix.signage

import android.view.View
import android.widget.Button
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest : TvTest() {
    private val update = File("target/update/signage-13.apk").absoluteFile
    private val otherSigner = File("target/update/signage-13-other-signer.apk").absoluteFile

    /**
     * Works like publish in TvTest: the path goes unencoded into the query, and Host.published is
     * called after the reply is parsed.
     */
    private fun offer(apk: File) = JSONObject(Host.operator("/operator/offer?file=${apk.path}")).also { Host.published(app) }

    @Test
    fun installsAnOfferedUpdateWithTheButton() {
        offer(update)
        launch()
        val button = activity.findViewById<Button>(R.id.app_update_action)!!
        // Both the visibility and the exact button text must hold in the same check.
        assertTrue(Host.until { button.visibility == View.VISIBLE && button.text == "Atualização 0.6.0-dev pronta para instalar." })
        button.performClick()
        assertTrue(Host.until { AppUpdateState.phase(app) == "updated" })
        assertEquals("Aplicativo atualizado: 0.5.0-dev.", AppUpdateState.status(app))
        assertEquals(13L, AppUpdateState.installed(app))
        // nextStartedActivity takes the next intent started on the application, so this checks
        // that HomeActivity was started again after the install.
        assertEquals(HomeActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun refusesAnotherSignerOrABrokenFile() {
        offer(otherSigner)
        launch()
        assertTrue(Host.until { AppUpdateState.phase(app) == "retry" })
        assertEquals(View.GONE, activity.findViewById<Button>(R.id.app_update_action)!!.visibility)
        val verifier = AppUpdateVerifier(app)
        // Overwrites app-updates/update-13.apk in filesDir with the other signer's APK.
        val file = File(app.filesDir, "app-updates/update-13.apk").also { otherSigner.copyTo(it, true) }
        // The spec takes the copied file's real length and hash and the app's own certificate, and
        // each refusal below changes exactly one field: the hash in one, versionCode (from 13 to
        // 12) in the other.
        val spec = AppUpdateSpec(13, "0.6.0-dev", file.length(), fileSha(file), "/downloads/x.apk", 21, verifier.ownCertificate())
        // The thrown exception's message, or null when verify returns normally.
        fun refusal(spec: AppUpdateSpec) = runCatching { verifier.verify(file, spec) }.exceptionOrNull()?.message
        assertEquals("UPDATE_INTEGRITY_MISMATCH", refusal(spec.copy(hash = "0".repeat(64))))
        assertEquals("UPDATE_NOT_NEWER", refusal(spec.copy(versionCode = 12)))
    }

    @Test
    fun panelRequestInstallsAtAMediaBoundary() {
        offer(update)
        publish("red.png")
        // The offer, the playlist and the update request are all set before pair launches the app.
        val request = JSONObject(Host.operator("/operator/update-request?target_code=13"))
        pair()
        assertTrue(Host.until(30_000) { AppUpdateState.phase(app) == "updated" })
        assertEquals(request.getString("id"), AppUpdateState.prefs(app).getString("remote_id", null))
        // The event that carries the request id may come later than the phase change, hence a
        // second wait.
        assertTrue(Host.until(30_000) { events().any { it.optString("app_update_request_id") == request.getString("id") } })
    }
}
