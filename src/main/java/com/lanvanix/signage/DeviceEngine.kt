/*
 * Runs a signage device's background lifecycle: pairing with a short code, polling the server's
 * desired assignment, downloading and verifying media into a candidate slot, and queuing state
 * events for upload. start() restores credentials and cached slots on the single-thread io
 * executor, then calls cycle(), which reschedules itself every 15 seconds (5 while unpaired) until
 * stop() bumps cycleEpoch. boundary() later promotes the prepared candidate to the active slot.
 * boundary, presenting, mediaError and fallback run on the separate stateLane executor, and the
 * sync and report fields they share with io work are guarded by the gate lock. Listener calls
 * reach the main thread through deliver(), which drops them once the engine is stopped or closed.
 */
package com.lanvanix.signage

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.os.SystemClock
import android.util.Log

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

import org.json.JSONObject

/**
 * The Context is used only to build the local helpers below and the application context kept for
 * update state.
 */
class DeviceEngine(
    context: Context,
    private val listener: Listener,
) {
    /**
     * The engine invokes these callbacks on the main thread.
     */
    interface Listener {
        fun pairing(code: String?, detail: String)
        fun initial(slot: Slot, angle: Int)
        fun ready()
        /**
         * Defaults to pairing(null, detail), so an implementation that only handles pairing still
         * shows the message.
         */
        fun unavailable(detail: String) {
            pairing(null, detail)
        }
        /**
         * The remaining callbacks default to no-ops, so implementing them is optional.
         */
        fun configurationChanged() {}
        fun appUpdateRequested(requestId: String, versionCode: Long) {}
        fun syncing(state: String, done: Long, total: Long, error: String?) {}
        fun subscriptionChanged(access: PlaybackAccess, angle: Int) {}
    }

    companion object {
        private const val ENDPOINT = "https://device-api.example"
        private const val UA = "SBSIG/${BuildConfig.VERSION_NAME} Android"
        /**
         * Five minutes after which a quarantined failed publication is cleared and may be
         * downloaded again.
         */
        private const val STALE_AFTER_MS = 300_000L
        /**
         * The active publication is re-validated at most once per 30 minutes of elapsed time.
         */
        private const val AUDIT_INTERVAL_MS = 30L * 60_000L
        /**
         * Throttles for download progress: the UI hears every 500 ms and the server every 2 s, and
         * both hear on the final chunk.
         */
        private const val DOWNLOAD_PROGRESS_MS = 500L
        private const val NETWORK_PROGRESS_MS = 2_000L
        private const val STORAGE_MARGIN = 256L * 1024 * 1024
        private const val STORAGE_RESERVE = 1024 * 1024L
        private const val STORAGE_SAFETY_MAX = 1024L * 1024 * 1024
        /**
         * Phases in which a cycle failure is recorded through sync("error"), so the listener's
         * syncing callback also sees it.
         */
        private val DIRECT_SYNC_PHASES = setOf("received", "preparing", "verifying", "ready")
    }

    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread, so cycle, settingsChanged polling and preview uploads never run at the same
     * time.
     */
    private val io: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    // Serializes presentation callbacks off the main thread.
    private val stateLane: ExecutorService = Executors.newSingleThreadExecutor()
    private val appContext = context.applicationContext
    private val local = LocalData(context)
    private val options = DeviceOptions(context)
    private val subscription = PlaybackSubscription(context)
    private val vault = Vault(context)
    private val https = HttpsTransport(context.applicationContext)
    /**
     * Re-evaluates the subscription when the window's remaining time has elapsed.
     */
    private val subscriptionDeadline = Runnable { publishSubscription() }
    @Volatile private var running = false
    private val gate = Any()
    /**
     * Holds the pairing request, the token and the binding ids, and is written back to the vault
     * after each change.
     */
    private var credentials = JSONObject()
    private var latest: JSONObject? = null
    private var state = "idle"
    /**
     * The slot currently presented, or null when nothing valid is available.
     */
    @Volatile private var active: Slot? = null
    private var error: String? = null
    private var observedAt = 0L
    private var lastAuditAt = 0L
    private var lastProgressAt = 0L
    private var lastNetworkProgressAt = 0L
    /**
     * Occurrence and position from the last presenting() call; both reset to null and 0 when
     * playback stops or a new slot is activated.
     */
    private var occurrence: String? = null
    private var position = 0L
    /**
     * The sync fields are copied into every reported event and changed only through sync().
     */
    private var syncState = "idle"
    private var syncGeneration = 0L
    private var syncPublication: String? = null
    private var syncDone = 0L
    private var syncTotal = 0L
    private var syncError: String? = null
    private var future: ScheduledFuture<*>? = null
    @Volatile private var closed = false
    /**
     * Incremented by each start() and stop(); a scheduled cycle carrying an older value stops
     * without rescheduling.
     */
    @Volatile private var cycleEpoch = 0L
    @Volatile private var displayAngle = 0
    /**
     * Null until a desired state has been validated since the last restore; an empty string when
     * the server assigns no publication.
     */
    @Volatile private var authorizedPublication: String? = null
    private val endpoint = ENDPOINT.trimEnd('/')

    /**
     * Has no effect while running or after close(). The epoch captured here ties the upcoming
     * cycle chain to this start.
     */
    fun start() {
        if (running || closed) return
        running = true
        val epoch = ++cycleEpoch
        io.execute {
            try {
                credentials = vault.read()
                vault.write(credentials)
                // Copies the latest display configuration into appliedConfig, so appliedAngle()
                // reflects it before the server is contacted.
                local.latestDisplayConfiguration()?.let { local.put("appliedConfig", it.toString()) }
                if (credentials.has("token")) {
                    val tenant = credentials.getString("tenant_id")
                    restoreSubscription()
                    // Prefers the persisted active slot and falls back to the previous one, taking
                    // each only if its publication still validates locally.
                    val cached = local.slot("active", tenant)?.takeIf { local.valid(it.publication) }
                        ?: local.slot("previous", tenant)?.takeIf { local.valid(it.publication) }
                    active = cached
                    cached?.let {
                        val persisted = local.slot("active", tenant)?.publication?.id
                        // When the previous slot was chosen, it is activated again so that the
                        // persisted active slot matches what is shown.
                        if (persisted != it.publication.id) local.activate(it)
                        deliver { listener.initial(it, appliedAngle()) }
                    }
                }
                // The audit clock starts now, so the first re-validation comes 30 minutes after
                // start.
                lastAuditAt = SystemClock.elapsedRealtime()
                cycle(epoch)
            } catch (_: Exception) {
                deliver {
                    listener.pairing(
                        null,
                        "Não foi possível abrir os dados locais. Verifique o armazenamento do aparelho.",
                    )
                }
            }
        }
    }

    // Posts to the main thread; dropped once the engine is stopped or closed.
    private inline fun deliver(crossinline action: () -> Unit) {
        main.post { if (running && !closed) action() }
    }

    /**
     * Keys the subscription state by tenant, device and binding epoch, e.g. "t1/d7/3", so a new
     * binding does not reuse an old window.
     */
    private fun restoreSubscription() {
        val key = "${credentials.getString("tenant_id")}/" +
            "${credentials.getString("device_id")}/${credentials.getLong("binding_epoch")}"
        subscription.restore(key)
        // Resetting authorization makes mayResume() return true until the next desired state is
        // validated.
        authorizedPublication = null
        displayAngle = appliedAngle()
        deliver { publishSubscription() }
    }

    /**
     * Runs on the main thread. The pending deadline is removed first, so at most one stays queued,
     * and it is re-posted for the remaining milliseconds; with no remaining value, no deadline is
     * set.
     */
    private fun publishSubscription() {
        main.removeCallbacks(subscriptionDeadline)
        if (!running || closed) return
        subscription.latchDeadline()
        val before = subscription.window()
        listener.subscriptionChanged(before.access, displayAngle)
        before.remaining?.let { main.postDelayed(subscriptionDeadline, it) }
    }

    private fun canPlay() = subscription.window().access == PlaybackAccess.ALLOWED

    /**
     * Keeps the HTTP status so that cycle() can map 401 and pairing() can react to 404 and 410.
     */
    private class ApiFailure(val status: Int) : Exception("HTTP $status")

    /**
     * Rejects a non-HTTPS endpoint and disables redirects. The bearer header reads token with
     * getString, so an authenticated call without a token throws.
     */
    private fun connection(
        path: String,
        withAuth: Boolean = true,
    ): HttpURLConnection {
        require(endpoint.startsWith("https://")) { "Servidor HTTPS não configurado." }
        return https.open(URL("$endpoint$path")).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            instanceFollowRedirects = false
            setRequestProperty("User-Agent", UA)
            if (withAuth) setRequestProperty("Authorization", "Bearer ${credentials.getString("token")}")
        }
    }

    /**
     * A request with a body is sent as a JSON POST and one without as the connection's default
     * GET. Any status outside 200..299 throws ApiFailure.
     */
    private fun request(
        path: String,
        body: JSONObject? = null,
        withAuth: Boolean = true,
    ): ByteArray {
        val c = connection(path, withAuth)
        try {
            body?.let {
                c.requestMethod = "POST"
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { out -> out.write(it.toString().toByteArray()) }
            }
            val status = c.responseCode
            if (status !in 200..299) throw ApiFailure(status)
            return c.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(16_384)
                var total = 0
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Caps the response at 1,048,576 bytes; exceeding it throws
                    // IllegalArgumentException, which cycle() maps to SYNC_RETRYABLE.
                    require(total + read <= 1_048_576)
                    total += read
                    out.write(buffer, 0, read)
                }
                out.toByteArray()
            }
        } finally {
            // Disconnects on both success and failure.
            c.disconnect()
        }
    }

    /**
     * Decodes the response body with String(ByteArray), that is, the platform default charset.
     */
    private fun json(
        path: String,
        body: JSONObject? = null,
        withAuth: Boolean = true,
    ): JSONObject = JSONObject(String(request(path, body, withAuth)))

    /**
     * Returns at once for a stopped or closed engine or a stale epoch. Otherwise it pairs or
     * polls, maps failures to an error code, and reschedules itself.
     */
    private fun cycle(epoch: Long) {
        if (!running || closed || epoch != cycleEpoch) return
        // The next cycle runs 15 s later by default, or 5 s later while unpaired, so a pairing
        // code is confirmed quickly.
        var delay = 15L
        try {
            try {
                if (!credentials.has("token")) {
                    pairing()
                    delay = 5L
                } else {
                    poll()
                    flushEvents()
                }
            } catch (e: Exception) {
                if (BuildConfig.DEBUG) {
                    Log.w("SBSIG", "sync_error=${e.javaClass.simpleName}: ${e.message?.take(160)}")
                }
                // Codes are chosen from the exception's status or message, so
                // IllegalArgumentException("STORAGE_INSUFFICIENT") and
                // IllegalStateException("INTEGRITY_MISMATCH") both map by message. Any other
                // message, including MEDIA_PREPARE_FAILED, becomes SYNC_RETRYABLE.
                error = when {
                    e is ApiFailure && e.status == 401 -> "BINDING_UNAUTHORIZED"
                    e.message == "STORAGE_INSUFFICIENT" -> "STORAGE_INSUFFICIENT"
                    e.message == "INTEGRITY_MISMATCH" -> "INTEGRITY_MISMATCH"
                    else -> "SYNC_RETRYABLE"
                }
                if (credentials.has("token")) {
                    // During a transfer the error is stored in the sync fields and announced;
                    // otherwise only an error event is queued, and it is sent by a later flush.
                    if (syncState in DIRECT_SYNC_PHASES)
                        sync("error", failure = error)
                    else
                        report("error")
                    if (active == null) deliver {
                        listener.pairing(
                            null,
                            "TV vinculada. Aguardando conexão ou uma playlist válida. Nova tentativa automática.",
                        )
                    }
                } else {
                    // A cached code is shown only while it is non-empty and its expires_at lies in
                    // the future.
                    val code = credentials.optString("code").takeIf {
                        it.isNotEmpty() &&
                            credentials.optLong("expires_at") > System.currentTimeMillis()
                    }
                    deliver {
                        listener.pairing(
                            code,
                            "Conectando ao servidor. Verifique a internet; a tentativa será repetida automaticamente.",
                        )
                    }
                }
            }
        } finally {
            // Runs in finally, so success and failure both reschedule, unless stop() or close()
            // has happened or a newer start() has taken over.
            if (running && !closed && epoch == cycleEpoch) {
                future = io.schedule({ cycle(epoch) }, delay, TimeUnit.SECONDS)
            }
        }
    }

    /**
     * Unpaired step: creates or reuses a pairing request, shows its code, then polls once and,
     * once paired, stores the binding and polls for content at once.
     */
    private fun pairing() {
        if (!credentials.has("request_secret")) {
            // The secret is two concatenated UUIDs, 72 characters, created once per credential
            // set.
            credentials.put("request_secret", "${UUID.randomUUID()}${UUID.randomUUID()}")
        }
        if (!credentials.has("request_id") ||
            credentials.optLong("expires_at") <= System.currentTimeMillis()
        ) {
            // Persists the secret before the network call, so a restart after the server has
            // accepted the request still uses the same secret.
            vault.write(credentials)
            val p = json(
                "/v1/pairings",
                JSONObject()
                    .put("installation_id", credentials.getString("installation_id"))
                    .put("request_secret", credentials.getString("request_secret"))
                    .put("model", Build.MODEL),
                withAuth = false,
            )
            credentials.put("request_id", p.getString("request_id"))
                .put("code", p.getString("code"))
                .put("expires_at", (p.getDouble("expires_at") * 1000.0).toLong())
            vault.write(credentials)
        }
        val code = credentials.getString("code")
        deliver {
            listener.pairing(
                code,
                "No painel, escolha Conectar TV e informe este código. Ele vale por 10 minutos.",
            )
        }
        val p = try {
            json(
                "/v1/pairings/${credentials.getString("request_id")}/poll",
                JSONObject().put("request_secret", credentials.getString("request_secret")),
                withAuth = false,
            )
        } catch (e: ApiFailure) {
            // The request is gone or unknown, so request_id is dropped and the next cycle starts a
            // new pairing. Rethrowing lets cycle() show the connection message.
            if (e.status == 410 || e.status == 404) {
                credentials.remove("request_id")
                vault.write(credentials)
            }
            throw e
        }
        if (p.getString("status") == "paired") {
            // Copies the binding fields verbatim from the response; later getLong("binding_epoch")
            // calls depend on its being numeric.
            listOf("token", "device_id", "tenant_id", "binding_epoch").forEach {
                credentials.put(it, p.get(it))
            }
            vault.write(credentials)
            restoreSubscription()
            deliver {
                listener.pairing(null, "TV conectada. Envie uma playlist pelo painel para começar.")
            }
            poll()
        }
    }

    /**
     * Checks that a desired state belongs to this binding, then records its subscription,
     * orientation and generation. Failed require checks throw IllegalArgumentException, which
     * cycle() reports as SYNC_RETRYABLE.
     */
    private fun validateDesired(desired: JSONObject) {
        require(desired.integer("schema_version") == 1L)
        require(desired.getString("device_id") == credentials.getString("device_id"))
        require(desired.getString("tenant_id") == credentials.getString("tenant_id"))
        require(desired.integer("binding_epoch") == credentials.getLong("binding_epoch"))
        val generation = desired.integer("assignment_generation", 0L)
        // 0, 90 and 270 are accepted; 180 is rejected.
        require(desired.integer("orientation", 0L, 270L) in setOf(0L, 90L, 270L))
        desired.integer("config_revision")
        val grant = desired.getJSONObject("subscription")
        authorizedPublication = desired.optString("publication_id")
            .takeUnless { it == "null" } ?: ""
        // The subscription, authorization and angle are applied before the generation check below,
        // so they change even when that check later rejects the document.
        subscription.accept(grant)
        displayAngle = desired.getInt("orientation")
        deliver { publishSubscription() }
        synchronized(gate) {
            val known = local.value("knownGeneration")?.toLongOrNull() ?: 0L
            // Keeps knownGeneration monotonic: with 8 stored, a document with generation 7 is
            // rejected, while 8 again is accepted.
            require(generation >= known)
            local.put("knownGeneration", generation.toString())
            // Stores only orientation and revision as desiredConfig; boundary() copies it into
            // appliedConfig when the screen reaches a switch point.
            local.put(
                "desiredConfig",
                JSONObject()
                    .put("orientation", desired.getInt("orientation"))
                    .put("config_revision", desired.getLong("config_revision"))
                    .toString(),
            )
            latest = desired
            options.remote(desired)
            deliver { listener.configurationChanged() }
        }
    }

    /**
     * Online step: fetches and validates the desired state, pushes pending preferences, and either
     * prepares a new candidate, confirms the active one, or reports idle.
     */
    private fun poll() {
        var desired = json("/v1/device/desired")
        validateDesired(desired)
        if (options.pending) {
            // Local preferences made against another revision are discarded; otherwise they are
            // posted, a 409 counts as handled, and the desired state is fetched again.
            if (options.baseRevision >= 0 &&
                options.baseRevision != desired.getLong("config_revision")
            ) {
                options.clearPending()
            } else {
                try {
                    json("/v1/device/preferences", options.body(desired.getLong("config_revision")))
                } catch (e: ApiFailure) {
                    if (e.status != 409) throw e
                }
                options.clearPending()
                desired = json("/v1/device/desired")
                validateDesired(desired)
            }
        }
        desired.optJSONObject("app_update_request")?.let { request ->
            val requestId = request.optString("id")
            val target = request.optLong("target_code")
            // The id must be 36 characters long, the length of UUID text, and the target code must
            // lie in 1..Int.MAX_VALUE.
            if (requestId.length == 36 && target in 1L..Int.MAX_VALUE) {
                deliver { listener.appUpdateRequested(requestId, target) }
            }
        }
        // Without playback access, nothing is downloaded and presentation details are cleared
        // before idle is reported.
        if (!canPlay()) {
            occurrence = null
            position = 0
            report("idle")
            return
        }
        val nowElapsed = SystemClock.elapsedRealtime()
        // The periodic audit only covers the active slot; a failed check reports a media error and
        // falls back.
        active?.let { current ->
            if (nowElapsed - lastAuditAt >= AUDIT_INTERVAL_MS) {
                lastAuditAt = nowElapsed
                if (!local.valid(current.publication)) {
                    error = "INTEGRITY_MISMATCH"
                    mediaError()
                    fallback()
                }
            }
        }
        val failedAt = local.value("failedAt")?.toLongOrNull() ?: 0L
        val quarantined = !local.value("failedPublication").isNullOrEmpty()
        // Clears the quarantine once five minutes have passed or the wall clock reads earlier than
        // the failure time.
        if (quarantined && (
                System.currentTimeMillis() - failedAt >= STALE_AFTER_MS ||
                System.currentTimeMillis() < failedAt
            )) {
            local.put("failedPublication", "")
        }
        val targetId = desired.optString("publication_id").takeIf { it != "null" && it.isNotEmpty() }
        val generation = desired.getLong("assignment_generation")
        val tenant = credentials.getString("tenant_id")
        val candidate = local.slot("candidate", tenant)
        val current = active
        // Preparation is needed when the target differs from the active slot in generation or
        // publication id.
        if (targetId != null &&
            (current?.generation != generation || current?.publication?.id != targetId)
        ) {
            // A quarantined target is skipped entirely until the quarantine clears.
            if (local.value("failedPublication") != targetId) {
                id(targetId)
                // A candidate already stored for this exact target is announced as ready without
                // downloading again.
                if (candidate != null && candidate.generation == generation &&
                    candidate.publication.id == targetId &&
                    local.valid(candidate.publication, false)
                ) {
                    sync("ready", generation, targetId)
                    deliver { listener.ready() }
                    return
                }
                sync("received", generation, targetId, 0L, 0L)
                flushEvents()
                val manifestBytes = request("/v1/device/publications/$targetId")
                // The manifest must hash to the digest given in the desired state before it is
                // parsed.
                if (sha(manifestBytes) != desired.getString("manifest_sha256")) {
                    throw IllegalArgumentException("INTEGRITY_MISMATCH")
                }
                val publication = Publication.parse(
                    String(manifestBytes, Charsets.UTF_8),
                    credentials.getString("tenant_id"),
                )
                require(publication.id == targetId)
                // Lists assets whose local file is absent or differs in length or hash. distinctBy
                // on the hash downloads shared content once.
                val missing = publication.assets.filterNot {
                    local.file(it).let { f -> f.isFile && f.length() == it.bytes && fileSha(f) == it.hash }
                }.distinctBy { it.hash }
                val missingBytes = missing.sumOf { it.bytes }
                sync("preparing", generation, targetId, 0L, missingBytes)
                flushEvents()
                val stat = StatFs(local.media.path)
                // Safety is 5% of the volume clamped to 256 MiB..1 GiB: 64 GB total gives 1 GiB, 4
                // GB gives 256 MiB. One more MiB is always reserved.
                val safety = minOf(STORAGE_SAFETY_MAX, maxOf(STORAGE_MARGIN, stat.totalBytes / 20))
                if (stat.availableBytes < missingBytes + safety + STORAGE_RESERVE) {
                    throw IllegalArgumentException("STORAGE_INSUFFICIENT")
                }
                var done = 0L
                // Stops quietly when the engine stops or access lapses; .part files stay behind
                // for a ranged resume.
                missing.forEach { asset ->
                    if (!running || !canPlay()) return
                    val before = done
                    // before + downloaded gives overall progress; e.g. after assets of 300 and 200
                    // bytes, 50 bytes into the third yields 550.
                    download(asset) { downloaded ->
                        val now = SystemClock.elapsedRealtime()
                        if (now - lastProgressAt >= DOWNLOAD_PROGRESS_MS ||
                            downloaded == asset.bytes) {
                            lastProgressAt = now
                            sync(
                                "preparing",
                                done = before + downloaded,
                                total = missingBytes,
                                announce = false,
                            )
                        }
                        if (now - lastNetworkProgressAt >= NETWORK_PROGRESS_MS ||
                            downloaded == asset.bytes) {
                            lastNetworkProgressAt = now
                            report("preparing", generation, targetId)
                            flushEvents()
                        }
                    }
                    // Adds the declared size, not the bytes read, so a resumed asset still counts
                    // in full.
                    done += asset.bytes
                }
                sync("verifying", generation, targetId, missingBytes, missingBytes)
                flushEvents()
                if (!local.valid(publication)) throw IllegalArgumentException("MEDIA_PREPARE_FAILED")
                // Re-reads the desired state after downloading; if access, generation or target
                // has changed, no candidate is stored, and the next cycle handles the new target.
                val confirm = json("/v1/device/desired")
                validateDesired(confirm)
                if (!canPlay() ||
                    confirm.getLong("assignment_generation") != generation ||
                    confirm.optString("publication_id") != targetId
                ) return
                synchronized(gate) {
                    // Compares against knownGeneration under the lock, so a newer generation seen
                    // meanwhile prevents storing an outdated candidate.
                    val currentGeneration = local.value("knownGeneration")?.toLongOrNull()
                    if (generation != currentGeneration) return
                    local.candidate(publication, generation)
                }
                sync("ready", generation, targetId)
                deliver { listener.ready() }
                return
            }
        }
        if (targetId != null && current?.generation == generation &&
            current?.publication?.id == targetId
        ) {
            // Already showing the target: "applied" is reported once per generation, and again
            // only after the sync state has become idle or error.
            if (syncGeneration == generation && syncState !in setOf("idle", "error")) return
            sync("applied", generation, targetId, 0L, 0L)
            return
        }
        // Nothing is assigned and nothing is cached, so the waiting-for-playlist message is shown.
        if (targetId == null && active == null) {
            deliver { listener.pairing(null, "TV conectada. Envie uma playlist pelo painel para começar.") }
            report("idle")
        }
    }

    /**
     * Streams one asset into a .part file in staging, resuming from its current length, then
     * checks the hash and moves it to the asset's final path.
     */
    private inline fun download(asset: Asset, crossinline progress: (Long) -> Unit) {
        val part = File(local.staging, "${asset.hash}.part")
        // A partial file as long as the asset or longer cannot be resumed and is discarded.
        if (part.length() >= asset.bytes) part.delete()
        var offset = part.length()
        val c = connection("/v1/device/assets/${asset.id}")
        try {
            if (offset > 0) {
                // If-Range carries the hash as a quoted ETag, so the server sends either the
                // remaining range or the whole body again.
                c.setRequestProperty("Range", "bytes=$offset-")
                c.setRequestProperty("If-Range", "\"${asset.hash}\"")
            }
            val status = c.responseCode
            if (status != 200 && status != 206) throw IllegalArgumentException("DOWNLOAD_RETRYABLE")
            if (status == 206) {
                // A 206 must cover exactly the missing tail: with a 1000-byte asset and 400 bytes
                // on disk, "bytes 400-999/1000".
                require(
                    c.getHeaderField("Content-Range") ==
                        "bytes $offset-${asset.bytes - 1}/${asset.bytes}",
                )
            } else {
                // A 200 restarts from zero, and append mode is off, so the partial file is
                // overwritten.
                offset = 0
            }
            var complete = false
            FileOutputStream(part, offset > 0).use { output ->
                c.inputStream.use { input ->
                    val buffer = ByteArray(65_536)
                    progress(offset)
                    while (true) {
                        // Leaves the file incomplete when the engine stops or access lapses, so a
                        // later call can resume.
                        if (!running || !canPlay()) break
                        val read = input.read(buffer)
                        if (read < 0) {
                            // Syncs to disk before checking that the received length equals the
                            // declared size.
                            output.fd.sync()
                            require(offset == asset.bytes)
                            complete = true
                            break
                        }
                        offset += read
                        // Fails as soon as the body grows past the declared size.
                        require(offset <= asset.bytes)
                        output.write(buffer, 0, read)
                        progress(offset)
                    }
                }
            }
            if (complete) {
                // A wrong hash deletes the partial file, so the next attempt starts from byte
                // zero.
                if (fileSha(part) != asset.hash) {
                    part.delete()
                    throw IllegalStateException("INTEGRITY_MISMATCH")
                }
                if (!part.renameTo(local.file(asset))) {
                    throw IllegalArgumentException("DOWNLOAD_RETRYABLE")
                }
            }
        } finally {
            c.disconnect()
        }
    }

    /**
     * Both read the applied configuration and fall back to 0 when none has been stored.
     */
    private fun appliedAngle(): Int =
        local.value("appliedConfig")?.let { JSONObject(it).optInt("orientation") } ?: 0

    private fun appliedRevision(): Long =
        local.value("appliedConfig")?.let { JSONObject(it).optLong("config_revision") } ?: 0L

    /**
     * Called at a presentation switch point. On stateLane, it promotes a candidate whose
     * generation equals knownGeneration, applies the pending display configuration, and hands the
     * new slot, or null, plus the angle to callback on the main thread.
     */
    fun boundary(callback: (Slot?, Int) -> Unit) {
        stateLane.execute {
            // When closed, stopped or without access, callback is never invoked.
            if (closed || !running || !canPlay()) return@execute
            var changed: Slot? = null
            try {
                synchronized(gate) {
                    val tenant = credentials.optString("tenant_id")
                    val candidate = tenant.takeIf { it.isNotEmpty() }?.let {
                        local.slot("candidate", it)
                    }
                    val ready = candidate != null &&
                        local.value("knownGeneration")?.toLongOrNull() == candidate.generation
                    if (ready) {
                        // Re-validates the candidate right before activation; a failure reaches
                        // the catch below and is reported as ACTIVATION_FAILED.
                        require(local.valid(candidate!!.publication)) {
                            "INTEGRITY_MISMATCH"
                        }
                        local.activate(candidate)
                        active = candidate
                        changed = candidate
                        error = null
                        occurrence = null
                        position = 0
                    }
                    // The desired configuration is applied even when no candidate changed, so
                    // orientation changes take effect at this switch point.
                    local.value("desiredConfig")?.let { local.put("appliedConfig", it) }
                    changed?.let {
                        sync(
                            "applied",
                            it.generation,
                            it.publication.id,
                        )
                    }
                }
            } catch (_: Exception) {
                error = "ACTIVATION_FAILED"
                sync("error", failure = error)
            }
            val slot = changed
            val angle = appliedAngle()
            deliver { callback(slot, angle) }
        }
    }

    /**
     * Records the playing occurrence and position and queues a presenting event.
     */
    fun presenting(occurrenceId: String, positionMs: Long) {
        if (closed) return
        // The elapsed time is taken on the caller's thread before queuing, so the event records
        // when playback stood at positionMs.
        val elapsed = SystemClock.elapsedRealtime()
        stateLane.execute {
            if (closed || !canPlay()) return@execute
            synchronized(gate) {
                occurrence = occurrenceId
                position = positionMs
                observedAt = elapsed
                report("presenting")
            }
        }
    }

    /**
     * Queues an error event on stateLane.
     */
    fun mediaError() {
        if (closed) return
        stateLane.execute {
            error = "MEDIA_PREPARE_FAILED"
            report("error")
        }
    }

    /**
     * Quarantines the active publication and switches to a valid previous slot. Without one, it
     * clears the active slot and asks the listener to show the unavailable message.
     */
    fun fallback() {
        stateLane.execute {
            active?.let {
                local.put("failedPublication", it.publication.id)
                local.put("failedAt", System.currentTimeMillis().toString())
            }
            val tenant = credentials.optString("tenant_id")
            val previous = local.slot("previous", tenant)?.takeIf { local.valid(it.publication) }
            if (previous != null) {
                local.activate(previous)
                active = previous
                deliver { listener.initial(previous, appliedAngle()) }
            } else {
                active = null
                error = "MEDIA_PREPARE_FAILED"
                // A sync error is announced only when the last sync state was applied; otherwise a
                // plain error event is queued.
                if (syncState == "applied") sync("error", failure = error) else report("error")
                deliver {
                    listener.unavailable(
                        "Não foi possível reproduzir este conteúdo. Nova tentativa automática; a playlist precisa ser baixada novamente.",
                    )
                }
            }
        }
    }

    /**
     * Builds a full state snapshot and queues it locally; flushEvents() sends it later. Without a
     * token, nothing is recorded.
     */
    private fun report(
        phase: String,
        generation: Long? = null,
        publication: String? = null,
    ) {
        // Generation and publication default to the active slot's, then to 0 and JSON null.
        if (closed || !credentials.has("token")) return
        synchronized(gate) {
            state = phase
            val event = JSONObject()
                .put("event_id", UUID.randomUUID().toString())
                .put("binding_epoch", credentials.getLong("binding_epoch"))
                .put("assignment_generation", generation ?: active?.generation ?: 0L)
                .put("publication_id", publication ?: active?.publication?.id ?: JSONObject.NULL)
                .put("config_revision", appliedRevision())
                .put("state", state)
                .put("active_generation", active?.generation ?: 0L)
                .put("occurrence_id", occurrence ?: JSONObject.NULL)
                .put("position_ms", position)
                .put("error", error ?: JSONObject.NULL)
                .put(
                    "observed_elapsed_ms",
                    if (phase == "presenting") observedAt else SystemClock.elapsedRealtime(),
                )
                .put("active_publication_id", active?.publication?.id ?: JSONObject.NULL)
                .put("sync_state", syncState)
                .put("sync_generation", syncGeneration)
                .put("sync_publication_id", syncPublication ?: JSONObject.NULL)
                .put("sync_bytes_done", syncDone)
                .put("sync_bytes_total", syncTotal)
                .put("sync_error", syncError ?: JSONObject.NULL)
                .put("preview_enabled", options.preview)
                .put("preview_state", if (options.preview) options.previewState else "off")
                .put("kiosk_requested", options.kiosk)
                .put("kiosk_state", if (options.kiosk) options.kioskState else "off")
                .put("app_version", BuildConfig.VERSION_NAME)
                .put("app_version_code", BuildConfig.VERSION_CODE)
                .put("app_update_state", AppUpdateState.phase(appContext))
                .put("app_update_remote", true)
            // Adds the saved remote update id and result when present.
            AppUpdateState.prefs(appContext).all.let { saved ->
                saved["remote_id"]?.let { event.put("app_update_request_id", it) }
                saved["remote_result"]?.let {
                    event.put("app_update_request_result", it)
                }
            }
            local.enqueue(event)
            if (BuildConfig.DEBUG) Log.i(
                "SBSIG",
                "phase=$phase generation=${generation ?: active?.generation ?: 0L} occurrence=${occurrence ?: "none"} position=$position elapsed=${event.getLong("observed_elapsed_ms")}",
            )
        }
    }

    /**
     * Sends the newest event first, then the queue. A failed request throws and leaves unsent
     * events queued for the next cycle.
     */
    private fun flushEvents() {
        local.newestEvent()?.let { (id, json) ->
            request("/v1/device/events", JSONObject(json))
            local.sent(id)
        }
        local.events().forEach { (id, json) ->
            request("/v1/device/events", JSONObject(json))
            local.sent(id)
        }
    }

    /**
     * Updates the sync fields under the lock and notifies the listener. Omitted arguments keep the
     * previous values, so sync("error", failure = x) keeps generation and byte counts. "verifying"
     * is reported as "preparing", and announce = false skips the event.
     */
    private fun sync(
        phase: String,
        generation: Long = syncGeneration,
        publication: String? = syncPublication,
        done: Long = syncDone,
        total: Long = syncTotal,
        failure: String? = null,
        announce: Boolean = true,
    ) {
        synchronized(gate) {
            syncState = phase
            syncGeneration = generation
            syncPublication = publication
            syncDone = done
            syncTotal = total
            syncError = failure
            if (announce) report(if (phase == "verifying") "preparing" else phase, generation, publication)
        }
        deliver { listener.syncing(phase, done, total, failure) }
    }

    /**
     * Notifies the listener at once, then polls on io without waiting for the next cycle; any
     * failure is left to the regular cycle.
     */
    fun settingsChanged() {
        deliver { listener.configurationChanged() }
        if (!closed) io.execute {
            try {
                if (running && credentials.has("token")) {
                    poll()
                    flushEvents()
                }
            } catch (_: Exception) {
                // Failures are retried by the regular cycle.
            }
        }
    }

    /**
     * Uploads a JPEG screenshot only when preview is enabled, playback is allowed and the slot
     * still matches the active one. done is always posted to the main thread, with true only for
     * an HTTP 200.
     */
    fun uploadPreview(
        bytes: ByteArray,
        slot: Slot,
        occurrenceId: String,
        angle: Int,
        done: (Boolean) -> Unit,
    ) {
        if (closed) {
            done(false)
            return
        }
        io.execute {
            var sent = false
            try {
                val allowed = running &&
                    canPlay() &&
                    options.preview &&
                    active?.let {
                        it.generation == slot.generation &&
                            it.publication.id == slot.publication.id
                    } == true &&
                    credentials.has("token")
                if (allowed) {
                    options.previewState = "uploading"
                    // Reports and flushes the presenting state first, so the server has it before
                    // the image arrives.
                    report("presenting")
                    flushEvents()
                    val c = connection("/v1/device/screenshot")
                    try {
                        c.requestMethod = "POST"
                        c.doOutput = true
                        // Fixed-length streaming sends the image without buffering the whole body
                        // a second time.
                        c.setFixedLengthStreamingMode(bytes.size)
                        c.setRequestProperty("Content-Type", "image/jpeg")
                        c.setRequestProperty("X-SBSIG-Generation", slot.generation.toString())
                        c.setRequestProperty("X-SBSIG-Config-Revision", options.revision.toString())
                        c.setRequestProperty("X-SBSIG-Publication-Id", slot.publication.id)
                        c.setRequestProperty("X-SBSIG-Occurrence-Id", occurrenceId)
                        c.setRequestProperty("X-SBSIG-Orientation", angle.toString())
                        c.outputStream.use { it.write(bytes) }
                        sent = c.responseCode == 200
                    } finally {
                        c.disconnect()
                    }
                }
            } catch (_: Exception) {
            } finally {
                // Leaves previewState as received after success, waiting while preview is on, and
                // off otherwise.
                options.previewState = if (sent) "received" else if (options.preview) "waiting" else "off"
                main.post { done(sent) }
            }
        }
    }

    fun mediaFile(asset: Asset): File = local.file(asset)

    /**
     * True until a desired state is validated; afterwards only for the authorized publication, so
     * an empty authorization rejects every slot.
     */
    fun mayResume(slot: Slot) = authorizedPublication?.let { it == slot.publication.id } ?: true

    /**
     * Cancels the scheduled cycle without interrupting one that is running; the epoch bump stops
     * that cycle from rescheduling.
     */
    fun stop() {
        running = false
        cycleEpoch++
        future?.cancel(false)
        main.removeCallbacks(subscriptionDeadline)
    }

    /**
     * Local data is closed on stateLane only after the io tasks already queued have run.
     * io.shutdown lets queued tasks finish but accepts no new ones.
     */
    fun close() {
        stop()
        closed = true
        io.execute {
            stateLane.execute { local.close() }
            stateLane.shutdown()
        }
        io.shutdown()
    }
}
