/*
 * Opens HTTPS connections with trust that depends on the host. For one host name, it uses a lazily
 * built socket factory that accepts chains trusted by the system or by a bundled root. Every other
 * host uses only the system trust manager. Both trust managers come from the platform's default
 * TrustManagerFactory. Every connection wraps its factory in Tls12Factory and disables redirects.
 */
package com.lanvanix.signage

import android.content.Context
import java.net.URL
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class HttpsTransport(private val context: Context) {
    /**
     * Initialising the factory with a null store loads the platform's default roots.
     */
    private val system: X509TrustManager by lazy { manager(null) }

    // Trusts the system roots first, then falls back to the bundled ISRG Root X2.
    private val domainFactory: SSLSocketFactory by lazy {
        val root = context.resources.openRawResource(R.raw.isrg_root_x2).use {
            CertificateFactory.getInstance("X.509").generateCertificate(it)
        }
        val roots = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            // A KeyStore must be loaded before entries can be added; load(null) creates an empty
            // one.
            load(null)
            setCertificateEntry("isrg-x2", root)
        }
        val extra = manager(roots)
        val trust = object : X509TrustManager {
            override fun getAcceptedIssuers() =
                system.acceptedIssuers + extra.acceptedIssuers
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) =
                system.checkClientTrusted(chain, authType)
            // If both checks fail, the bundled-root exception is thrown with the system failure
            // attached as suppressed, so both reasons can be inspected.
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                try {
                    system.checkServerTrusted(chain, authType)
                } catch (primary: CertificateException) {
                    try {
                        extra.checkServerTrusted(chain, authType)
                    } catch (failure: CertificateException) {
                        failure.addSuppressed(primary)
                        throw failure
                    }
                }
            }
        }
        SSLContext.getInstance("TLS").apply {
            init(null, arrayOf(trust), null)
        }.socketFactory
    }

    /**
     * single() throws if the factory produces no X509 trust manager or more than one.
     */
    private fun manager(store: KeyStore?) =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).run {
            init(store)
            trustManagers.filterIsInstance<X509TrustManager>().single()
        }

    fun open(url: URL): HttpsURLConnection {
        // This rejects plain HTTP and URLs that carry credentials before a connection object is
        // created.
        require(url.protocol == "https" && url.userInfo == null) { "HTTPS required" }
        return (url.openConnection() as HttpsURLConnection).apply {
            // The host match ignores case; other hosts get a new TLS context on each call.
            val factory = if (url.host.equals("signage.example", true)) domainFactory
            else SSLContext.getInstance("TLS").apply {
                init(null, arrayOf(system), null)
            }.socketFactory
            sslSocketFactory = Tls12Factory(factory)
            // A redirect reaches the caller as a 3xx response instead of being followed to another
            // URL.
            instanceFollowRedirects = false
        }
    }
}
