/*
 * Measures a TLS endpoint by opening a TCP connection with a six-second connect and read timeout,
 * running TLS over it under `serverName`, and returning the negotiated protocol, the cipher suite
 * and the leaf certificate's expiry in epoch milliseconds. Hostname checking of the HTTPS kind is
 * switched on, so a name mismatch fails the handshake, and both sockets close on return or on any
 * exception.
 */
package com.belvetec.ang.netban

import java.net.InetSocketAddress
import java.net.Socket
import java.security.cert.X509Certificate
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

object NetBanTls {
    data class Result(val protocol: String, val cipher: String, val expires: Long)

    fun verify(
        host: String,
        port: Int,
        serverName: String,
        factory: SSLSocketFactory = SSLSocketFactory.getDefault() as SSLSocketFactory
    ): Result {
        require(port in 1..65535 && host.isNotBlank() && serverName.isNotBlank())
        Socket().use { transport ->
            transport.connect(InetSocketAddress(host, port), 6_000)
            transport.soTimeout = 6_000
            (factory.createSocket(transport, serverName, port, true) as SSLSocket).use { socket ->
                socket.sslParameters.also {
                    it.endpointIdentificationAlgorithm = "HTTPS"
                    if (':' !in serverName && !serverName.matches(Regex("[0-9.]+"))) {
                        it.serverNames = listOf(SNIHostName(serverName))
                    }
                    // The parameters are a copy, so they must be written back for the changes to
                    // apply.
                    socket.sslParameters = it
                }
                socket.startHandshake()
                val session = socket.session
                // The first peer certificate is the server's own; `checkValidity` throws if it is
                // expired or not yet valid.
                val certificate = session.peerCertificates.first() as X509Certificate
                certificate.checkValidity()
                return Result(
                    session.protocol,
                    session.cipherSuite,
                    certificate.notAfter.time
                )
            }
        }
    }
}
