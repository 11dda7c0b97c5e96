/*
 * Turns an HTTPS response of key=value lines into a checked exit IP and country code. read
 * requires https, disables redirects, requires status 200, reads the body and passes it to parse.
 * It disconnects in a finally block even when a check throws. parse throws on any malformed,
 * duplicate, non-public or unknown value.
 */
package com.belvetec.ang.netban

import java.net.HttpURLConnection
import java.net.InetAddress
import java.util.Locale

object NetBanExitProbe {
    /**
     * XK is added to the ISO country list.
     */
    private val countries =
        Locale.getISOCountries().toSet() + "XK"

    data class Result(val ip: String, val country: String)

    fun read(connection: HttpURLConnection): Result {
        try {
            require(connection.url.protocol == "https")
            connection.instanceFollowRedirects = false
            // With redirects off, a 3xx response also fails this check.
            check(connection.responseCode == 200)
            val body = connection.inputStream.use { it.readBytesLimited(8192) }
                .toString(Charsets.UTF_8)
            return parse(body)
        } finally {
            connection.disconnect()
        }
    }

    fun parse(body: String): Result {
        require(body.length <= 8192)
        // Each line splits at its first '=', so values may themselves contain '='.
        val fields = body.lineSequence()
            .filter { '=' in it }
            .map { it.substringBefore('=') to it.substringAfter('=') }
            .toList()
        // Exactly one ip line and one loc line are allowed, so a body with two ip lines is
        // rejected.
        require(fields.count { it.first == "ip" } == 1 && fields.count { it.first == "loc" } == 1)
        val ip = fields.single { it.first == "ip" }.second.trim()
        val country = fields.single { it.first == "loc" }.second.trim().uppercase(Locale.ROOT)
        val v4 = ip.matches(Regex("""[0-9]{1,3}(\.[0-9]{1,3}){3}""")) &&
            ip.split('.').all { it.toIntOrNull() in 0..255 }
        val v6 = ip.contains(':') && ip.length <= 45 &&
            ip.matches(Regex("""[0-9a-fA-F:.]+"""))
        require(v4 || v6)
        val address = InetAddress.getByName(ip)
        require(NetBanGeo.publicAddress(address) && country in countries)
        // The returned address is InetAddress's form, falling back to the raw text if that form is
        // null.
        return Result(address.hostAddress ?: ip, country)
    }
}
