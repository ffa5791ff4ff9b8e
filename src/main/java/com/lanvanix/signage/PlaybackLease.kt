/*
 * Holds a server playback decision together with the clock snapshot taken when it arrived. window
 * later turns that into an access state by subtracting the time that has passed since then.
 */
package com.lanvanix.signage

import org.json.JSONException
import org.json.JSONObject

data class PlaybackLease(
    val allowed: Boolean,
    val serverTime: Long,
    val blockAt: Long?,
    val received: SubscriptionClock
) {
    /**
     * Example: serverTime 1000 and blockAt 61000, with 20000 elapsed since receipt, leave 61000 -
     * 1000 - 20000 = 40000. That gives ALLOWED with 40000 passed along as the remaining time.
     */
    fun window(now: SubscriptionClock): PlaybackWindow {
        if (!allowed) return PlaybackWindow(PlaybackAccess.EXPIRED)
        val deadline = blockAt ?: return PlaybackWindow(PlaybackAccess.ALLOWED)
        // Within the same boot the elapsed counters are compared; across boots the wall values are
        // compared instead.
        val elapsed = if (received.boot == now.boot) {
            now.elapsed - received.elapsed
        } else {
            now.wall - received.wall
        }
        // Negative elapsed time yields CHECKING rather than a decision.
        if (elapsed < 0) return PlaybackWindow(PlaybackAccess.CHECKING)
        val remaining = deadline - serverTime - elapsed
        return if (remaining <= 0L) PlaybackWindow(PlaybackAccess.EXPIRED)
        else PlaybackWindow(PlaybackAccess.ALLOWED, remaining)
    }

    companion object {
        @Throws(JSONException::class)
        fun fromServer(value: JSONObject, clock: SubscriptionClock): PlaybackLease {
            // A missing key makes get throw JSONException; a non-boolean value makes error throw
            // IllegalStateException.
            val allowed = value.get("playback_allowed") as? Boolean ?: error("Invalid playback decision")
            return PlaybackLease(
                allowed,
                serverTime = value.integer("server_time_ms"),
                blockAt = if (value.get("block_at_ms") === JSONObject.NULL) null else value.integer("block_at_ms"),
                clock
            )
        }
    }
}
