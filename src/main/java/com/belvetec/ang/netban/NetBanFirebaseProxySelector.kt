/*
 * Acts as a ProxySelector that sends HTTP(S) requests for three Firebase hosts through the local
 * SOCKS port while one is active. It calls activePort on every select, so port changes take effect
 * without replacing the selector. All other URIs go to the previous selector, and so do Firebase
 * URIs when no valid port is active.
 */
package com.belvetec.ang.netban

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.util.Locale

class NetBanFirebaseProxySelector(
    private val activePort: () -> Int?,
    private val previous: ProxySelector?,
) : ProxySelector() {
    override fun select(uri: URI): List<Proxy> {
        // HTTP(S) requests to the Firebase endpoints go through the local SOCKS
        // port while one is active; everything else uses the previous selector.
        if (uri.scheme in setOf("https", "http")) {
            val firebase = setOf(
                "firebaseinstallations.googleapis.com",
                "fcmregistrations.googleapis.com",
                "iid.googleapis.com",
            ).contains(uri.host?.lowercase(Locale.ROOT))
            if (firebase) {
                val port = activePort()
                if (port != null && port in 1..65535) {
                    // NO_PROXY is listed second, as a direct alternative after the SOCKS proxy.
                    return listOf(
                        Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", port)),
                        Proxy.NO_PROXY,
                    )
                }
            }
        }
        // Without a previous selector, requests connect directly.
        return previous?.select(uri) ?: listOf(Proxy.NO_PROXY)
    }

    override fun connectFailed(uri: URI, sa: SocketAddress, e: IOException) {
        // Connection failures are only forwarded, and nothing is recorded here.
        previous?.connectFailed(uri, sa, e)
    }
}
