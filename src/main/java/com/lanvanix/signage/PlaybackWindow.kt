/*
 * Carries a playback access state and an optional remaining value.
 */
package com.lanvanix.signage

data class PlaybackWindow(
    val access: PlaybackAccess,
    val remaining: Long? = null
)
