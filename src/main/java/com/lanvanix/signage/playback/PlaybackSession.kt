/*
 * Owns one ExoPlayer, which it creates and releases only on the main looper; after close, reading
 * player throws instead of returning the released instance.
 */
package com.lanvanix.signage.playback

import android.content.Context
import android.os.Looper
import androidx.media3.exoplayer.ExoPlayer
import java.io.Closeable

class PlaybackSession(context: Context) : Closeable {
    private var ownedPlayer: ExoPlayer? = null

    init {
        check(Looper.myLooper() == Looper.getMainLooper()) {
            "Player exige o looper principal."
        }
        // Using the application context keeps the player from holding the caller's context.
        ownedPlayer = ExoPlayer.Builder(context.applicationContext).build()
    }

    val player: ExoPlayer
        get() = checkNotNull(ownedPlayer) { "Sessão já encerrada." }

    override fun close() {
        check(Looper.myLooper() == Looper.getMainLooper()) {
            "Liberação exige o looper principal."
        }
        // A repeated close finds null and does nothing.
        ownedPlayer?.release()
        ownedPlayer = null
    }
}
