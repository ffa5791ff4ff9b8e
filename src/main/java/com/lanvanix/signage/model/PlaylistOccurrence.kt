/*
 * Sealed set of playlist entries: videos carry only ids, while images also carry a validated
 * display duration.
 */
package com.lanvanix.signage.model

sealed interface PlaylistOccurrence {
    val occurrenceId: String
    val assetId: String

    data class Video(
        override val occurrenceId: String,
        override val assetId: String,
    ) : PlaylistOccurrence

    data class Image(
        override val occurrenceId: String,
        override val assetId: String,
        val duration: ImageDuration,
    ) : PlaylistOccurrence
}
