/*
 * Bundles the persistent storage paths and the server configuration into one immutable value.
 */
package com.lanvanix.signage

import com.lanvanix.signage.network.ServerConfiguration
import com.lanvanix.signage.storage.PersistentPaths

data class AppServices(
    val paths: PersistentPaths,
    val server: ServerConfiguration,
)
