/*
 * Downloads a subscription over https, or over plain http only to loopback, and reads the usage
 * and portal headers. fetch calls exchange with direct=false, then direct=true, and rethrows the
 * last failure. exchange opens one connection per hop and follows redirects itself. It sends Basic
 * credentials from the original URL only to the original host and port. It moves from HEAD to GET
 * when the server refuses HEAD or sends no usage header. The body is unpacked from gzip when its
 * first bytes call for it.
 */
package com.belvetec.ang.netban

import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.util.Base64
import java.util.zip.GZIPInputStream

object NetBanSubscriptionClient {
    data class Reply(val text: String, val usage: NetBanSubscriptionUsage?, val portal: String?)

    fun valid(url: URL): Boolean =
        url.protocol == "https" || (
            url.protocol == "http" &&
                url.host in setOf("127.0.0.1", "localhost", "[::1]", "::1")
        )

    fun fetch(address: String, metadataOnly: Boolean = false): Reply {
        val original = URL(address)
        require(valid(original))
        var last: Exception? = null
        /**
         * The first successful attempt returns at once, and the error thrown is the one from the
         * direct=true attempt.
         */
        for (direct in listOf(false, true)) {
            try {
                return exchange(original, direct, metadataOnly)
            } catch (error: Exception) {
                last = error
            }
        }
        throw last ?: IllegalStateException("subscription_unavailable")
    }

    private fun exchange(
        original: URL,
        direct: Boolean,
        metadataOnly: Boolean
    ): Reply {
        var current = original
        var method = if (metadataOnly) "HEAD" else "GET"
        var redirects = 0
        // Redirects and the HEAD-to-GET restarts reassign current and continue, so every hop is
        // checked by valid again.
        while (valid(current)) {
            // https connections come from NetBanControl.connection with the direct flag, while
            // loopback http opens with Proxy.NO_PROXY.
            val connection = if (current.protocol == "https") {
                NetBanControl.connection(current.toString(), direct)
            } else {
                current.openConnection(Proxy.NO_PROXY) as HttpURLConnection
            }
            try {
                connection.connectTimeout = 7000
                connection.readTimeout = 20000
                // Redirects are followed by hand so each Location is checked by valid and
                // credentials stay with the original host.
                connection.instanceFollowRedirects = false
                connection.useCaches = false
                connection.requestMethod = method
                connection.setRequestProperty("User-Agent", "NetBan/6.9")
                connection.setRequestProperty("Accept-Encoding", "identity")
                // After a redirect to another host or port, no Authorization header is sent.
                if (current.host == original.host && current.port == original.port) {
                    original.userInfo
                        ?.takeIf { it.isNotEmpty() }
                        ?.let {
                            // The user info is passed through NetBanImport.percent before it is
                            // Base64-encoded.
                            val value = NetBanImport.percent(it).toByteArray(Charsets.UTF_8)
                            connection.setRequestProperty(
                                "Authorization",
                                "Basic " + Base64.getEncoder().encodeToString(value)
                            )
                        }
                }
                val code = connection.responseCode
                if (code in setOf(301, 302, 303, 307, 308)) {
                    // The counter values 0 to 3 pass, so four redirects are followed and a fifth
                    // throws IllegalStateException.
                    check(redirects++ < 4)
                    val location = connection.getHeaderField("Location")
                        ?: throw IllegalStateException("redirect")
                    val next = URL(current, location)
                    require(valid(next))
                    current = next
                    continue
                }
                // Servers that reject HEAD are retried from the start with GET
                if (method == "HEAD" && code in setOf(400, 403, 404, 405, 501)) {
                    method = "GET"
                    current = original
                    redirects = 0
                    continue
                }
                if (code !in 200..299) throw IllegalStateException("subscription_http_$code")
                val usage = NetBanSubscriptionUsage.parse(
                    connection.getHeaderField("subscription-userinfo")
                )
                // The portal link is kept only if it parses as https with no user info and a
                // non-blank host, and a parse failure gives null.
                val portal = connection.getHeaderField("profile-web-page-url")
                    ?.trim()
                    ?.takeIf {
                        runCatching {
                            val value = URL(it)
                            value.protocol == "https" &&
                                value.userInfo == null &&
                                value.host.isNotBlank()
                        }.getOrDefault(false)
                    }
                // No usage header on HEAD: fall back to a full GET
                if (method == "HEAD" && usage == null) {
                    method = "GET"
                    current = original
                    redirects = 0
                    continue
                }
                // The only way to reach this with HEAD is when a usage header was found.
                if (method == "HEAD") {
                    return Reply("", usage, portal)
                }
                val body = connection.inputStream.use { input ->
                    val buffered = input.buffered()
                    // Marking and then resetting after two reads leaves the peeked bytes in the
                    // stream for the reader.
                    buffered.mark(2)
                    val first = buffered.read()
                    val second = buffered.read()
                    buffered.reset()
                    // Gzip magic bytes: decompress even without a Content-Encoding header
                    val stream = if (first == 0x1f && second == 0x8b) {
                        GZIPInputStream(buffered)
                    } else {
                        buffered
                    }
                    // Reading is capped by readBytesLimited at 2 * 1024 * 1024 = 2097152 bytes,
                    // and the result is decoded as UTF-8.
                    stream.use { it.readBytesLimited(2 * 1024 * 1024).toString(Charsets.UTF_8) }
                }
                // A metadataOnly call that fell back to GET drops the body and returns only usage
                // and portal.
                return Reply(if (metadataOnly) "" else body, usage, portal)
            } finally {
                // This runs for every hop, including the continue paths and thrown errors.
                connection.disconnect()
            }
        }
        throw IllegalArgumentException("Failed requirement.")
    }
}
