/*
 * Wraps another SSLSocketFactory, passing every call and its arguments through unchanged. Each
 * socket that comes back gets TLS 1.2 added to its enabled protocols when it supports it but does
 * not yet enable it. Cipher suite lists come straight from the delegate.
 */
package com.lanvanix.signage

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Delegates to the given factory and makes sure TLS 1.2 is enabled on every socket it creates.
 */
class Tls12Factory(private val delegate: SSLSocketFactory) : SSLSocketFactory() {
    /**
     * Non-SSL sockets, sockets without TLS 1.2 support and sockets that already enable it are
     * returned untouched; otherwise TLS 1.2 is appended to the protocols already enabled.
     */
    private fun Socket.tls12(): Socket = apply {
        if (this is SSLSocket && "TLSv1.2" in supportedProtocols && "TLSv1.2" !in enabledProtocols) {
            enabledProtocols += "TLSv1.2"
        }
    }

    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites
    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites
    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket =
        delegate.createSocket(s, host, port, autoClose).tls12()
    override fun createSocket(host: String, port: Int): Socket = delegate.createSocket(host, port).tls12()
    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        delegate.createSocket(host, port, localHost, localPort).tls12()
    override fun createSocket(host: InetAddress, port: Int): Socket = delegate.createSocket(host, port).tls12()
    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
        delegate.createSocket(address, port, localAddress, localPort).tls12()
    override fun createSocket(): Socket = delegate.createSocket().tls12()
}
