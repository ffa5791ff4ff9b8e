/*
 * Application that lazily creates one shared AppServices on first access, with storage rooted at
 * filesDir and a fixed server address.
 */
package com.lanvanix.signage

import android.app.Application
import com.lanvanix.signage.network.ServerConfiguration
import com.lanvanix.signage.storage.PersistentPaths

class SignageApplication : Application() {
    val services: AppServices by lazy {
        AppServices(
            paths = PersistentPaths(filesDir),
            server = ServerConfiguration.from("https://content.example"),
        )
    }
}
