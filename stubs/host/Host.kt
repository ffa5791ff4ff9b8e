// Host side of running the player under Robolectric, not part of the app: starts the stand-in
// servers (stubs/DeviceApi.java) as their own process, steps the main looper in real time, reads
// what the screen shows and calls the operator endpoints. Used by the start command and the tests.
package com.lanvanix.signage

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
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
import java.util.jar.JarFile
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowStatFs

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

    /**
     * What a TV has and Robolectric lacks: no touch mode (the remote's D-pad moves focus), its
     * storage figures (this machine's disk), an AVC decoder (it passes the samples through, so
     * ExoPlayer renders), each published video's duration and offered APK's signed package info,
     * read from the files, and the installed app's signer with leave to install updates.
     */
    fun tv(app: Context) {
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        HostInstallerSession.committed.clear()
        offered = null
        val packages = shadowOf(app.packageManager)
        packages.setCanRequestPackageInstalls(true)
        packages.getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature(signer(File("target/update/signage-13.apk"))))
        val media = File(app.filesDir, "media")
        val blocks = { bytes: Long -> (bytes / 4096).coerceAtMost(Int.MAX_VALUE.toLong()).toInt() }
        val disk = app.filesDir
        ShadowStatFs.registerStats(media, blocks(disk.totalSpace), blocks(disk.freeSpace), blocks(disk.usableSpace))
        val name = "c2.host.avc.decoder"
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false).setIsHardwareAccelerated(true)
                .setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setProfileLevels(arrayOf(CodecProfileLevel().apply {
                            profile = CodecProfileLevel.AVCProfileBaseline
                            level = CodecProfileLevel.AVCLevel42
                        }))
                        .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
                        .build(),
                ).build(),
        )
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(2_000_000, 2_000_000) { input, output -> output.put(input) })
        published(app)
    }

    /**
     * Registers each published video's duration (the stand-in reads it from the file) with the
     * metadata retriever, and the offered APK's package info with its signer for the paths where
     * the player downloads it.
     */
    fun published(app: Context) {
        operator("/operator/files", "GET").lines().filter { it.isNotBlank() }.forEach { line ->
            val fields = line.split(" ")
            val (hash, path) = fields
            if (path.endsWith(".mp4")) fields.getOrNull(2)?.let {
                ShadowMediaMetadataRetriever.addMetadata(File(app.filesDir, "media/$hash").path, MediaMetadataRetriever.METADATA_KEY_DURATION, it)
            }
            if (path.endsWith(".apk")) {
                val info = app.packageManager.getPackageArchiveInfo(path, 0) ?: return@forEach
                info.signatures = arrayOf(Signature(signer(File(path))))
                offered = info
                listOf("part", "apk").forEach {
                    shadowOf(app.packageManager).setPackageArchiveInfo(File(app.filesDir, "app-updates/update-${info.longVersionCode}.$it").path, info)
                }
            }
        }
    }

    private var offered: PackageInfo? = null

    /** The certificate (DER) that signed an APK, as Android reads it. */
    private fun signer(apk: File): ByteArray = JarFile(apk, true).use { jar ->
        val entry = jar.entries().asSequence().first { !it.isDirectory && !it.name.startsWith("META-INF/") }
        jar.getInputStream(entry).use { it.readBytes() }
        entry.certificates!!.first().encoded
    }

    /** As the system does once a committed session installs: the package is replaced, then the status is sent. */
    private fun answerInstalls() {
        val app = RuntimeEnvironment.getApplication()
        HostInstallerSession.committed.forEach { receiver ->
            HostInstallerSession.committed.remove(receiver)
            offered?.let { replaced ->
                shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
                    longVersionCode = replaced.longVersionCode
                    versionName = replaced.versionName
                }
            }
            receiver.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null)
        }
    }

    /** Lets [ms] of real time pass, with the main looper's clock moved on by as much. */
    fun step(ms: Long = 20) {
        Thread.sleep(ms)
        answerInstalls()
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
