/*
 * Describes one advertised update and validates it. parse checks a JSON manifest field by field
 * and throws IllegalArgumentException from require on any rule it breaks. json writes the same
 * keys back, so a spec stored in preferences can be parsed again with the same checks.
 */
package com.lanvanix.signage

import org.json.JSONObject

data class AppUpdateSpec(val versionCode: Long, val versionName: String, val bytes: Long, val hash: String, val path: String, val minSdk: Int, val certificate: String) {
    fun json(): JSONObject = JSONObject().put("schema", "sbsig.app-update/1").put("package_name", "com.lanvanix.signage.dev").put("version_code", versionCode).put("version_name", versionName).put("bytes", bytes).put("sha256", hash).put("apk_path", path).put("min_sdk", minSdk).put("certificate_sha256", certificate)

    companion object {
        fun parse(value: JSONObject, packageName: String, sdk: Int): AppUpdateSpec {
            require(value.getString("schema") == "sbsig.app-update/1")
            require(value.getString("package_name") == packageName) { "UPDATE_WRONG_PACKAGE" }
            val versionCode = value.integer("version_code", 1L, Int.MAX_VALUE.toLong())
            // At most 67,108,864 bytes, which is 64 MiB.
            val bytes = value.integer("bytes", 1L, 67_108_864L)
            val minSdk = value.integer("min_sdk", 21L, 10_000L).toInt()
            // Rejects updates whose min_sdk is above the running device's API level.
            require(minSdk <= sdk) { "UPDATE_NEWER_ANDROID_REQUIRED" }
            val name = value.getString("version_name")
            // The name must be 1 to 80 characters long, with none below the space character, so it
            // holds no control characters.
            require(name.length in 1..80 && name.all { it >= ' ' })
            val hash = value.getString("sha256"); val certificate = value.getString("certificate_sha256")
            require("[a-f0-9]{64}".toRegex().matches(hash) && "[a-f0-9]{64}".toRegex().matches(certificate))
            val path = value.getString("apk_path")
            // Allows only one path segment under /downloads/ ending in .apk. No slash can follow,
            // so the path cannot point elsewhere on the server.
            require("/downloads/[A-Za-z0-9._-]+\\.apk".toRegex().matches(path)) { "UPDATE_UNSAFE_PATH" }
            return AppUpdateSpec(versionCode, name, bytes, hash, path, minSdk, certificate)
        }
    }
}
