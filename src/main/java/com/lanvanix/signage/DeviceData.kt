/*
 * Provides SHA-256 hashing helpers and strict JSON checks, and uses those checks to pick a display
 * configuration from local data. sha and fileSha both return lowercase hex digests. The JSONObject
 * extensions fail through require, throwing IllegalArgumentException, and
 * latestDisplayConfiguration catches that to drop any invalid candidate.
 */
package com.lanvanix.signage

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

fun fileSha(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    FileInputStream(file).use {
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = it.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
}

/**
 * Only a string identical to its own parsed UUID text passes, so uppercase or non-canonical
 * spellings fail.
 */
fun id(value: String): String = value.also { require(UUID.fromString(it).toString() == it) }

fun JSONObject.keysExactly(vararg names: String) = require(keys().asSequence().toSet() == names.toSet())

/**
 * Numeric strings and doubles fail because only Int or Long values pass; the range check follows.
 */
fun JSONObject.integer(key: String, min: Long = 1, max: Long = 9_007_199_254_740_991) =
    get(key).let { it is Int || it is Long }.let { require(it) }.let { (get(key) as Number).toLong() }
        .also { require(it in min..max) }

/**
 * The valid candidate with the highest config_revision wins, and on a tie the first one
 * (appliedConfig) wins; with no valid candidate the result is null.
 */
fun LocalData.latestDisplayConfiguration() = listOf("appliedConfig", "desiredConfig")
    .mapNotNull {
        // The orientation range allows 180, but the set rejects it; a missing key, a bad value or
        // a JSON parse error is caught and skips that candidate.
        try { value(it)?.let(::JSONObject)?.takeIf { value -> value.integer("orientation", 0, 270) in setOf(0L, 90L, 270L) && value.integer("config_revision") > 0 } }
        catch (_: Exception) { null }
    }.maxByOrNull { it.getLong("config_revision") }
