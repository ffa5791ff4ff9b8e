package com.lanvanix.signage

/**
 * remaining defaults to null, as in the CHECKING window with no lease.
 */
internal data class PlaybackWindow(
    val access: PlaybackAccess,
    val remaining: Long? = null
)
