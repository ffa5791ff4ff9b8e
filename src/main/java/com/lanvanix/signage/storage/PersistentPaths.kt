/*
 * Names the media, staging and metadata directories under filesDir without creating them.
 */
package com.lanvanix.signage.storage

import java.io.File

class PersistentPaths(filesDir: File) {
    val media = File(filesDir, "media")
    val staging = File(filesDir, "staging")
    val metadata = File(filesDir, "metadata")
}
