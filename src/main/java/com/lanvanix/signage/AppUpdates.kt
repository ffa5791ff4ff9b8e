/*
 * Checks for, downloads and installs app updates while the screen is visible. start runs a check
 * on one worker thread at once and then every 30 minutes. Each check fetches a manifest, stores a
 * verified APK under filesDir/app-updates and records its spec in the app_updates preferences with
 * phase ready. The host calls atMediaBoundary, handleRemoteBoundary or install, which commit a
 * PackageInstaller session; AppUpdateReceiver turns the session's status broadcast into a new
 * phase. Preference changes reach the host through changed on the main thread. stop pauses work,
 * and close ends it for good.
 */
package com.lanvanix.signage

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * transport opens each connection. changed runs on the main looper after preference changes and
 * after each check or install attempt, and is also called directly from start.
 */
class AppUpdates(
    context: Context,
    private val transport: (URL) -> HttpURLConnection =
        HttpsTransport(context.applicationContext)::open,
    private val changed: () -> Unit,
) {
    private val context = context.applicationContext
    private val prefs = AppUpdateState.prefs(this.context)
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread runs checks and installs one after another, so they never overlap with each
     * other.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor()
    /**
     * A separate thread, so that disconnecting does not wait behind a worker blocked in a read.
     */
    private val cancellation = Executors.newSingleThreadExecutor()
    /**
     * busy covers a running check, while installQueued allows only one queued or running install
     * at a time.
     */
    private val busy = AtomicBoolean(false)
    private val installQueued = AtomicBoolean(false)
    private val verifier = AppUpdateVerifier(this.context)
    private val root =
        File(this.context.filesDir, "app-updates").apply { mkdirs() }
    /**
     * visible is true between start and stop; closed stays true for good once close has run.
     */
    @Volatile private var visible = false
    @Volatile private var closed = false
    private var future: ScheduledFuture<*>? = null
    /**
     * The currently open connection, kept so stop can disconnect it and unblock a read on the
     * worker.
     */
    @Volatile private var connection: HttpURLConnection? = null
    private val endpoint = "https://updates.example".trimEnd('/')
    /**
     * Fires for writes from any component, the receiver included, but refreshes the host only
     * while visible.
     */
    private val observer =
        SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            main.post { if (visible) changed() }
        }

    fun start() {
        if (visible || closed) return
        visible = true
        prefs.registerOnSharedPreferenceChangeListener(observer)
        // An initial delay of 0 runs a check at once. With a fixed delay, the next run starts 30
        // minutes after the previous one ends.
        future = worker.scheduleWithFixedDelay(
            { checkNow() },
            0,
            30,
            TimeUnit.MINUTES,
        )
        changed()
    }

    fun stop() {
        visible = false
        prefs.unregisterOnSharedPreferenceChangeListener(observer)
        // This does not interrupt a running check. Its download loop sees that visible is false
        // and throws UPDATE_PAUSED.
        future?.cancel(false)
        // Disconnecting may block, so it runs off the calling thread.
        connection?.takeIf { !closed }?.let {
            // After close the executor is shut down and would reject the task, hence the closed
            // guard above.
            cancellation.execute {
                try {
                    it.disconnect()
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * stop runs before closed is set, so its disconnect can still be queued. shutdown lets queued
     * tasks finish but accepts no new ones.
     */
    fun close() {
        if (closed) return
        stop()
        closed = true
        worker.shutdown()
        cancellation.shutdown()
    }

    fun check() {
        if (!closed) worker.execute { checkNow() }
    }

    fun acceptRemote(requestId: String, target: Long) {
        if (!visible || closed) return
        // Only a new, valid request id triggers a check.
        if (AppUpdateState.recordRemote(context, requestId, target)) check()
    }

    /**
     * Returns false when no remote request is open for the stored spec, or when the open request
     * was already dispatched or answered. Otherwise it returns true, whether or not it acted now.
     * Example: with remote target 12, stored spec 12 and phase downloading, it returns true and
     * does nothing; at phase ready it installs.
     */
    fun handleRemoteBoundary(
        activity: Activity,
        onPermissionNeeded: () -> Unit,
    ): Boolean {
        val target = prefs.getLong("remote_target", 0L)
        if (target <= BuildConfig.VERSION_CODE || !visible || closed) return false
        spec()?.takeIf { it.versionCode == target } ?: return false
        if (
            prefs.getBoolean("remote_dispatched", false) ||
            prefs.contains("remote_result")
        ) {
            return false
        }
        val user = AppUpdateState.phase(context) in setOf(
            "ready",
            "confirmation",
            "permission",
        )
        // Phases other than ready, confirmation and permission mean a check or download is still
        // running, so the request stays open.
        if (!user) return true
        if (needsPermission()) {
            // The flag is committed before prompting, so each request shows the permission prompt
            // only once. recordRemote clears the flag for the next request.
            if (
                !prefs.getBoolean("remote_permission_shown", false) &&
                prefs.edit().putBoolean("remote_permission_shown", true).commit()
            ) {
                AppUpdateState.put(
                    context,
                    "permission",
                    "O painel solicitou a atualização. Autorize o Signage a instalar no Android.",
                )
                onPermissionNeeded()
            }
            return true
        }
        // Dispatches the install as user-initiated with the request id, which marks the request as
        // dispatched.
        install(activity, true, prefs.getString("remote_id", null))
        return true
    }

    /**
     * Below API 26 this always returns false.
     */
    fun needsPermission(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !context.packageManager.canRequestPackageInstalls()

    /**
     * True when a stored spec is newer than the installed build and no step is already under way
     * or finished.
     */
    fun pending(): Boolean {
        val update = spec() ?: return false
        return update.versionCode > AppUpdateState.installed(context) &&
            AppUpdateState.phase(context) !in
                setOf("latest", "updated", "installing", "downloading")
    }

    fun isBusy() = busy.get() || installQueued.get()

    fun status() = AppUpdateState.status(context)

    /**
     * From API 26 this opens the app's unknown-sources page, and on older devices the security
     * settings. If the activity cannot be started, a message asks the user to grant the setting
     * instead.
     */
    fun requestPermission(activity: Activity) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${context.packageName}"),
                    ),
                )
            } else {
                activity.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
            }
        } catch (e: Exception) {
            AppUpdateState.put(
                context,
                "permission",
                "Autorize instalações do SBSIG nas configurações do aparelho.",
            )
        }
    }

    /**
     * One file per version code, so a finished download is found again by later checks.
     */
    private fun candidate(update: AppUpdateSpec) =
        File(root, "update-${update.versionCode}.apk")

    /**
     * Re-parses the stored JSON with the same rules as the manifest. Any failure, such as a
     * min_sdk above this device, reads as no stored update.
     */
    private fun spec() =
        prefs.getString("spec", null)?.let {
            try {
                AppUpdateSpec.parse(
                    JSONObject(it),
                    context.packageName,
                    Build.VERSION.SDK_INT,
                )
            } catch (e: Exception) {
                null
            }
        }

    /**
     * Redirects are not followed, so a 3xx response fails the responseCode check. Identity
     * encoding asks for an uncompressed body, whose length can then match the advertised byte
     * count.
     */
    private fun open(path: String): HttpURLConnection {
        require(endpoint.startsWith("https://"))
        val connection = transport(URL("$endpoint$path"))
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Accept-Encoding", "identity")
        connection.setRequestProperty("User-Agent", "SBSIG/${BuildConfig.VERSION_NAME} AppUpdater")
        this.connection = connection
        return connection
    }

    private fun checkNow() {
        // compareAndSet lets only one check run; any other call returns at once.
        if (!visible || closed || !busy.compareAndSet(false, true)) return
        try {
            runCheck()
        } catch (e: Exception) {
            // A failed check shows retry unless the phase holds a ready update, a pending
            // confirmation or a recorded failure, which the retry message would otherwise hide.
            if (visible && AppUpdateState.phase(context) !in
                setOf("ready", "confirmation", "failed", "deferred")
            ) {
                AppUpdateState.put(
                    context,
                    "retry",
                    "Verificação de atualização indisponível. Nova tentativa automática.",
                )
            }
        } finally {
            busy.set(false)
            main.post { if (visible) changed() }
        }
    }

    private fun runCheck() {
        // A recent install attempt is still in progress; leave it alone.
        if (
            AppUpdateState.phase(context) in setOf("installing", "confirmation") &&
            (System.currentTimeMillis() -
                prefs.getLong("attempt_at", 0L)).let { it in 0..900_000L }
        ) {
            return
        }
        AppUpdateState.put(
            context,
            "checking",
            "Consultando se existe uma nova versão…",
        )
        // The manifest must answer with status 200 and fit in 65,536 bytes. The connection is
        // released in finally, whether parsing succeeds or not.
        val advertised = open("/updates/android.json").let { response ->
            try {
                require(response.responseCode == 200)
                val body = response.inputStream.use { it.readBytesBounded(65_536) }
                AppUpdateSpec.parse(
                    JSONObject(body.toString(Charsets.UTF_8)),
                    context.packageName,
                    Build.VERSION.SDK_INT,
                )
            } finally {
                response.disconnect()
                connection = null
            }
        }
        // Checked again after the network round trip, so a stop during the fetch does not go on to
        // download.
        if (!visible || closed) throw IllegalStateException("UPDATE_PAUSED")
        // When nothing newer is offered, the stored APK, spec, session and action are dropped. A
        // late broadcast from an old session then no longer matches in the receiver.
        if (advertised.versionCode <= AppUpdateState.installed(context)) {
            spec()?.let { candidate(it).delete() }
            prefs.edit()
                .remove("spec")
                .remove("session")
                .remove("action")
                .commit()
            AppUpdateState.put(
                context,
                "latest",
                "Nenhuma nova versão disponível. Aplicativo 0.5.0-dev.",
            )
            return
        }
        // A manifest naming another signer is rejected before any download starts.
        if (advertised.certificate != verifier.ownCertificate()) {
            throw IllegalArgumentException("UPDATE_SIGNATURE_MISMATCH")
        }
        val file = candidate(advertised)
        // A complete file left by an earlier check is reused without downloading it again.
        val complete =
            file.exists() && file.length() == advertised.bytes &&
                fileSha(file) == advertised.hash
        if (!complete) {
            AppUpdateState.put(
                context,
                "downloading",
                "Baixando atualização ${advertised.versionName}; a playlist continua.",
            )
            // Room for the download and its copy, plus a 64 MiB margin.
            if (
                root.usableSpace <= advertised.bytes * 2 + 64L * 1024L * 1024L
            ) {
                // For a 10 MiB APK, the directory needs more than 10 × 2 + 64 = 84 MiB free.
                throw IllegalArgumentException("UPDATE_STORAGE_INSUFFICIENT")
            }
            // Bytes go to a .part file and reach the candidate name only after verify. The
            // candidate path therefore holds only complete, verified files.
            val partial = File(root, "update-${advertised.versionCode}.part")
            val response = open(advertised.path)
            try {
                require(response.responseCode == 200)
                partial.outputStream().use { output ->
                    response.inputStream.use { input ->
                        val buffer = ByteArray(65_536)
                        var total = 0L
                        while (true) {
                            // Checked before each read of up to 64 KiB, so stop ends a download
                            // promptly.
                            if (!visible || closed) {
                                throw IllegalStateException("UPDATE_PAUSED")
                            }
                            val read = input.read(buffer)
                            if (read < 0) break
                            total += read
                            // The download stops before writing once the body exceeds the
                            // advertised size. A body that is too short is caught after the loop.
                            if (total > advertised.bytes) {
                                throw IllegalArgumentException(
                                    "UPDATE_INTEGRITY_MISMATCH",
                                )
                            }
                            output.write(buffer, 0, read)
                        }
                        if (total != advertised.bytes) {
                            throw IllegalArgumentException(
                                "UPDATE_INTEGRITY_MISMATCH",
                            )
                        }
                        // Synced to disk before verification and rename.
                        output.fd.sync()
                    }
                }
                verifier.verify(partial, advertised)
                if (!partial.renameTo(file)) {
                    throw IllegalArgumentException("UPDATE_STORAGE_FAILURE")
                }
            } finally {
                response.disconnect()
                connection = null
                // The .part file is always deleted. After a successful rename it no longer exists,
                // so this removes only a failed download.
                partial.delete()
            }
        }
        // Verification repeats here for a reused file, which the download branch did not verify.
        verifier.verify(file, advertised)
        // Deletes the APK of an older stored spec that has a different version code.
        spec()?.takeIf { it.versionCode != advertised.versionCode }
            ?.let { candidate(it).delete() }
        prefs.edit().putString("spec", advertised.json().toString()).commit()
        val phase = AppUpdateState.phase(context)
        // A failure or deferral keeps its phase until retry_after passes. Example: a failure at T
        // sets retry_after to T + 6 h. A check at T + 1 h leaves the phase at failed, and one at T
        // + 6 h sets ready.
        if (
            phase !in setOf("failed", "deferred") ||
            System.currentTimeMillis() >= prefs.getLong("retry_after", 0L)
        ) {
            AppUpdateState.put(
                context,
                "ready",
                "Atualização ${advertised.versionName} pronta para instalar.",
            )
        }
    }

    /**
     * A silent install needs API 31, for USER_ACTION_NOT_REQUIRED, and the install permission
     * already granted; otherwise the boundary does nothing.
     */
    fun atMediaBoundary(activity: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || needsPermission()) {
            return
        }
        if (
            AppUpdateState.phase(context) == "ready" &&
            System.currentTimeMillis() >= prefs.getLong("retry_after", 0L)
        ) {
            install(activity, userInitiated = false)
        }
    }

    /**
     * Runs only after a user-initiated install asked for it. The intent and the flag are cleared
     * before launching, so the screen opens at most once per confirmation.
     */
    fun continueConfirmation(activity: Activity) {
        if (
            !visible ||
            AppUpdateState.phase(context) != "confirmation" ||
            !prefs.getBoolean("user_initiated", false)
        ) {
            return
        }
        val intent = AppUpdateState.confirmation ?: return
        AppUpdateState.confirmation = null
        prefs.edit().putBoolean("user_initiated", false).commit()
        try {
            activity.startActivity(intent)
        } catch (e: Exception) {
            AppUpdateState.put(
                context,
                "failed",
                "Não foi possível abrir a confirmação do Android. Tente novamente.",
            )
        }
    }

    fun install(
        activity: Activity,
        userInitiated: Boolean = true,
        requestId: String? = null,
    ) {
        if (!visible || closed) return
        if (needsPermission()) {
            if (userInitiated) requestPermission(activity)
            return
        }
        // A session awaiting confirmation is resumed instead of starting another one, and a
        // background call leaves it alone.
        if (
            AppUpdateState.phase(context) == "confirmation" &&
            AppUpdateState.confirmation != null
        ) {
            if (userInitiated) {
                prefs.edit()
                    .putBoolean("user_initiated", true)
                    .apply {
                        if (requestId != null) {
                            putString("session_remote_id", requestId)
                            putBoolean("remote_dispatched", true)
                        }
                    }
                    .commit()
                continueConfirmation(activity)
            }
            return
        }
        // A session created less than 15 minutes (900,000 ms) ago that is still installing is not
        // replaced.
        if (
            AppUpdateState.phase(context) == "installing" &&
            prefs.getInt("session", -1) >= 0 &&
            (System.currentTimeMillis() -
                prefs.getLong("attempt_at", 0L)).let { it in 0..900_000L }
        ) {
            return
        }
        // Read on the calling thread. A remote request pins remote_target and a local one pins the
        // stored spec's version, so the worker gives up if the spec changed before it ran.
        val target =
            if (requestId != null) prefs.getLong("remote_target", 0L)
            else spec()?.versionCode
        // A second install is dropped while one is queued or running.
        if (!installQueued.compareAndSet(false, true)) return
        worker.execute {
            var sessionId = -1
            var committed = false
            try {
                if (!visible || closed) return@execute
                // The remote request may have been replaced while this task waited.
                if (
                    requestId != null &&
                    prefs.getString("remote_id", null) != requestId
                ) return@execute
                // With no stored spec, a check runs inline on this same worker thread.
                if (spec() == null) checkNow()
                val update = spec() ?: return@execute
                if (!visible || closed) return@execute
                if (target != null && target != update.versionCode) return@execute
                // The APK is verified again right before its bytes go to the installer.
                verifier.verify(candidate(update), update)
                val installer = context.packageManager.packageInstaller
                // An earlier session still on record is abandoned, and any error from that is
                // ignored.
                val old = prefs.getInt("session", -1)
                if (old >= 0) {
                    try {
                        installer.abandonSession(old)
                    } catch (e: Exception) {
                    }
                }
                val params = PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL,
                )
                params.setAppPackageName(context.packageName)
                params.setSize(update.bytes)
                // Background installs ask for no user action, while user-initiated ones require
                // it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    params.setRequireUserAction(
                        if (userInitiated) {
                            PackageInstaller.SessionParams
                                .USER_ACTION_REQUIRED
                        } else {
                            PackageInstaller.SessionParams
                                .USER_ACTION_NOT_REQUIRED
                        },
                    )
                }
                sessionId = installer.createSession(params)
                // A fresh action for each attempt; the receiver drops broadcasts whose action
                // differs from the stored one.
                val action =
                    "${context.packageName}.APP_UPDATE.${UUID.randomUUID()}"
                // The session and its unique action are saved synchronously before any bytes are
                // written, so the receiver can match the broadcast to this attempt. If the write
                // fails, `check` throws, and the new session is abandoned below.
                check(prefs.edit()
                    .putInt("session", sessionId)
                    .putString("action", action)
                    .putString("session_remote_id", requestId)
                    .putBoolean("user_initiated", userInitiated)
                    .putLong("attempt_at", System.currentTimeMillis())
                    .putLong("resume_after", System.currentTimeMillis())
                    .apply {
                        if (requestId != null) {
                            putBoolean("remote_dispatched", true)
                        }
                    }
                    .commit())
                // A confirmation left over from an older session no longer applies.
                AppUpdateState.confirmation = null
                AppUpdateState.put(
                    context,
                    "installing",
                    "Instalando atualização ${update.versionName}.",
                )
                // The candidate is streamed into the session as base.apk and fsynced before the
                // session is committed.
                installer.openSession(sessionId).use { session ->
                    FileInputStream(candidate(update)).use { input ->
                        session.openWrite("base.apk", 0, update.bytes).use {
                            output ->
                            input.copyTo(output)
                            session.fsync(output)
                        }
                    }
                    // FLAG_MUTABLE on Android 12 and later.
                    val flags =
                        PendingIntent.FLAG_UPDATE_CURRENT or
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE
                            else 0
                    // Using the session id as the request code keeps each attempt's PendingIntent
                    // separate. FLAG_UPDATE_CURRENT replaces the extras of a matching one.
                    val pending = PendingIntent.getBroadcast(
                        context,
                        sessionId,
                        Intent(context, AppUpdateReceiver::class.java)
                            .setAction(action)
                            .putExtra("sbsig_session", sessionId),
                        flags,
                    )
                    session.commit(pending.intentSender)
                    // Once committed, the session belongs to the system, and the catch below must
                    // not abandon it.
                    committed = true
                }
            } catch (e: Exception) {
                // Only an uncommitted session is abandoned. Any failure blocks automatic installs
                // for six hours and reports failed, tagged with the request id when the install
                // came from a remote request.
                if (!committed && sessionId >= 0) {
                    try {
                        context.packageManager.packageInstaller
                            .abandonSession(sessionId)
                    } catch (e: Exception) {
                    }
                }
                prefs.edit()
                    .putLong(
                        "retry_after",
                        System.currentTimeMillis() + 6 * 60 * 60 * 1000L,
                    )
                    .commit()
                AppUpdateState.put(
                    context,
                    "failed",
                    "Atualização não concluída. O aplicativo atual foi mantido; tente novamente depois.",
                    requestId,
                )
            } finally {
                // Released in every case, including the early returns above, so later installs can
                // queue.
                installQueued.set(false)
                main.post { if (visible) changed() }
            }
        }
    }
}

/**
 * Reads the whole stream into memory and throws IllegalArgumentException once the total would
 * exceed maximum. With a maximum of 65,536, a body of exactly 65,536 bytes is returned, and one
 * more byte fails.
 */
internal fun InputStream.readBytesBounded(maximum: Int): ByteArray {
    val output = ByteArrayOutputStream(); val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    while (true) {
        val read = read(buffer)
        if (read < 0) return output.toByteArray()
        require(output.size() + read <= maximum)
        output.write(buffer, 0, read)
    }
}
