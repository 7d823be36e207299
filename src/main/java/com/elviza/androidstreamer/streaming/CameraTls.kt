/*
 * Creates TLS client sockets for a camera by opening a plain TCP socket with an 8-second connect
 * and read timeout, then layering TLS over it with an SSLContext built once in the constructor.
 * Whether the stored fingerprint is empty decides trust at construction: empty uses the platform's
 * default trust managers, otherwise one trust manager accepts only a certificate whose SHA-256
 * digest equals the pin. The four createSocket overloads all end in connect, which sets hostname
 * verification and the allowed protocols before handshaking.
 */
package com.elviza.androidstreamer.streaming

import com.elviza.androidstreamer.config.IpCameraSettings

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate

import javax.net.SocketFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Socket factory for TLS connections to a camera.
 *
 * Without a stored fingerprint the platform trust store and hostname verification apply. With a stored
 * SHA-256 fingerprint the camera certificate must match it exactly, and hostname verification is skipped.
 */
internal class CameraTls(settings: IpCameraSettings) : SocketFactory() {
    private val pin = settings.validated().certificateSha256
    private val delegate: SSLSocketFactory

    init {
        val context = SSLContext.getInstance("TLS")
        val trustManagers =
            if (pin.isEmpty()) {
                val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                // A null KeyStore makes the factory load the platform's default trust store.
                factory.init(null as KeyStore?)
                factory.trustManagers
            } else {
                arrayOf<TrustManager>(object : X509TrustManager {
                    override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
                        throw CertificateException("Client certificates not supported")
                    }

                    override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
                        // Only the first certificate in the chain is examined, so a self-signed
                        // camera certificate passes if its fingerprint matches.
                        val certificate = chain.firstOrNull() ?: throw CertificateException("Missing camera certificate")
                        // Throws if the current time is outside the certificate's validity period,
                        // so a matching but expired certificate is still refused.
                        certificate.checkValidity()
                        if (!matchesPin(certificate.encoded, pin)) throw CertificateException("Camera certificate fingerprint mismatch")
                    }

                    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
                })
            }
        // Null key managers mean no client certificate is offered.
        context.init(null, trustManagers, null)
        delegate = context.socketFactory
    }

    override fun createSocket(host: String, port: Int): Socket = connect(host, port, null, 0)
    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        connect(host, port, localHost, localPort)
    /**
     * The address is turned into literal text and sent through the string path.
     */
    override fun createSocket(host: InetAddress, port: Int): Socket = createSocket(host.hostAddress!!, port)
    override fun createSocket(host: InetAddress, port: Int, localHost: InetAddress, localPort: Int): Socket =
        connect(host.hostAddress!!, port, localHost, localPort)

    private fun connect(host: String, port: Int, localHost: InetAddress?, localPort: Int): Socket {
        val plain = Socket()
        try {
            if (localHost != null) plain.bind(InetSocketAddress(localHost, localPort))
            // Strips brackets from an IPv6 literal, so "[fe80::1]" becomes "fe80::1" before the
            // address is built.
            plain.connect(InetSocketAddress(host.removeSurrounding("[", "]"), port), 8_000)
            plain.soTimeout = 8_000
            // With autoClose true, closing the TLS socket also closes the plain socket.
            return (delegate.createSocket(plain, host.removeSurrounding("[", "]"), port, true) as SSLSocket).also { socket ->
                val parameters = socket.sslParameters
                // Hostname verification only applies without a pin; a pinned certificate is matched by fingerprint.
                parameters.endpointIdentificationAlgorithm = if (pin.isEmpty()) "HTTPS" else null
                socket.sslParameters = parameters
                // Allow only TLS 1.2 and TLS 1.3.
                socket.enabledProtocols = socket.enabledProtocols.filter { it == "TLSv1.2" || it == "TLSv1.3" }.toTypedArray()
                // Handshaking here makes trust failures surface from createSocket instead of on
                // the first read.
                socket.startHandshake()
            }
        } catch (e: Exception) {
            // Any close error is swallowed so that the original exception is the one rethrown.
            runCatching { plain.close() }
            throw e
        }
    }

    companion object {
        /**
         * The pin must be exactly 64 lowercase hex characters, and an uppercase pin returns false.
         * Each pair decodes to one byte, for example "ab" to 0xAB (-85 as a signed byte), giving
         * 32 bytes to compare with the certificate's digest.
         */
        internal fun matchesPin(encoded: ByteArray, pin: String): Boolean =
            pin.matches(Regex("[0-9a-f]{64}")) &&
                MessageDigest.isEqual(pin.chunked(2).map { it.toInt(16).toByte() }.toByteArray(), MessageDigest.getInstance("SHA-256").digest(encoded))
    }
}
