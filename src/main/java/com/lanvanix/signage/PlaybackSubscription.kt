/*
 * Holds the latest playback lease from the server and persists it in SharedPreferences under a
 * binding key. Each lease is stamped with wall time, elapsed realtime and a boot id, so window()
 * can judge it against the current clock. restore() must set the binding before accept() or
 * latchDeadline() can save.
 */
package com.lanvanix.signage

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import java.util.UUID
import kotlin.math.abs
import org.json.JSONObject

internal class PlaybackSubscription(context: Context) {
    @Volatile private var lease: PlaybackLease? = null
    private val prefs = context.getSharedPreferences("playback_subscription", Context.MODE_PRIVATE)
    // Falls back to a per-process id when the boot count is unavailable.
    private val boot = try {
        Settings.Global.getString(context.contentResolver, Settings.Global.BOOT_COUNT)
            ?.toLongOrNull()?.let { "boot/$it" } ?: processBoot
    } catch (_: RuntimeException) { processBoot }
    private var binding: String? = null
    private var persisted: PlaybackLease? = null

    private fun clock() = SubscriptionClock(System.currentTimeMillis(), SystemClock.elapsedRealtime(), boot)

    @Synchronized fun restore(key: String) {
        // The same key again is a no-op, while a new key reloads only a stored grant whose binding
        // matches, and any parse error leaves no lease.
        if (binding == key) return
        binding = key
        lease = try {
            JSONObject(prefs.getString("grant", null) ?: "{}").takeIf { it.optString("binding") == key }?.let {
                PlaybackLease.fromServer(it, SubscriptionClock(it.getLong("wall"), it.getLong("elapsed"), it.getString("boot")))
            }
        } catch (_: Exception) { null }
        persisted = lease
    }

    @Synchronized fun accept(value: JSONObject) {
        val parsed = PlaybackLease.fromServer(value, clock())
        val current = persisted
        // Disk writes happen only on a material change, a new boot or a server-time jump of an
        // hour or more, so a refresh 30 minutes later with the same fields stays in memory only.
        if (current == null || current.allowed != parsed.allowed || current.blockAt != parsed.blockAt ||
            current.received.boot != boot || abs(parsed.serverTime - current.serverTime) >= 60 * 60_000) {
            save(parsed)
        }
        lease = parsed
    }

    fun window(): PlaybackWindow = lease?.window(clock()) ?: PlaybackWindow(PlaybackAccess.CHECKING)

    @Synchronized fun latchDeadline() {
        val current = lease ?: return
        // An allowed lease that has expired is latched to disallowed and saved, so the block
        // survives a restart.
        if (current.allowed && current.window(clock()).access == PlaybackAccess.EXPIRED) {
            current.copy(allowed = false).also { save(it); lease = it }
        }
    }

    private fun save(value: PlaybackLease) {
        val json = JSONObject().put("binding", checkNotNull(binding))
            .put("playback_allowed", value.allowed)
            .put("server_time_ms", value.serverTime)
            .put("block_at_ms", value.blockAt ?: JSONObject.NULL)
            .put("wall", value.received.wall).put("elapsed", value.received.elapsed).put("boot", value.received.boot)
        prefs.edit().putString("grant", json.toString()).apply()
        persisted = value
    }

    companion object {
        private val processBoot = UUID.randomUUID().toString()
    }
}
