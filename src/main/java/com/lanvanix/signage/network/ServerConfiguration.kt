/*
 * Converts a stored server setting into Unconfigured for blank input, or else into a trimmed,
 * validated HTTPS endpoint; any rejected value propagates as an exception out of from.
 */
package com.lanvanix.signage.network

import java.net.URI

sealed interface ServerConfiguration {
    data object Unconfigured : ServerConfiguration

    /**
     * Because the constructor is private, every instance has passed the checks in parse.
     */
    class HttpsEndpoint private constructor(val uri: URI) : ServerConfiguration {
        companion object {
            internal fun parse(value: String): HttpsEndpoint {
                val uri = URI(value)
                require(
                uri.scheme == "https" && !uri.host.isNullOrBlank()
                ) { "Servidor deve usar HTTPS." }
                require(
                    uri.rawUserInfo == null &&
                        uri.rawQuery == null &&
                        uri.rawFragment == null
                ) { "Endpoint não deve conter credenciais, query ou fragmento." }
                return HttpsEndpoint(uri)
            }
        }
    }

    companion object {
        fun from(value: String): ServerConfiguration = if (value.isBlank()) {
            Unconfigured
        } else {
            HttpsEndpoint.parse(value.trim())
        }
    }
}
