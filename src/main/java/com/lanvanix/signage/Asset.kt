/*
 * Holds one asset's id, hash, byte size, kind and MIME type.
 */
package com.lanvanix.signage

data class Asset(val id: String, val hash: String, val bytes: Long, val kind: String, val mime: String)
