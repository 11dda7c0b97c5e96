/*
 * Reads one platform's profile link from a JSON object and returns it only if it is an https URL
 * on that platform's listed hosts, with no user info, a default port and a path other than "/";
 * anything else gives null.
 */
package com.belvetec.ang.netban

import java.net.URI
import java.util.Locale
import org.json.JSONObject

object NetBanSocial {
    private val hosts = mapOf(
        "instagram" to setOf("instagram.com", "www.instagram.com", "instagr.am", "www.instagr.am"),
        "telegram" to setOf("t.me", "www.t.me", "telegram.me", "www.telegram.me")
    )

    fun target(social: JSONObject?, platform: String): String? {
        val allowed = hosts[platform] ?: return null
        // A missing key or a value that is not a string gives null here.
        val raw = (social?.opt(platform) as? String)?.trim() ?: return null
        // Empty, over-long, whitespace, control, DEL or backslash input is refused before URI
        // parsing.
        if (raw.isEmpty() || raw.length > 2048 || raw.any { it.isWhitespace() || it.code < 0x20 || it.code == 0x7f || it == '\\' }) {
            return null
        }
        return try {
            val uri = URI(raw)
            val valid = uri.scheme.equals("https", ignoreCase = true) &&
                    uri.rawUserInfo == null &&
                    uri.port in setOf(-1, 443) &&
                    uri.host?.lowercase(Locale.ROOT) in allowed &&
                    !uri.path.isNullOrEmpty() &&
                    uri.path != "/"
            // The trimmed input string is returned, not a rebuilt form of the URI.
            raw.takeIf { valid }
        } catch (_: Exception) {
            null
        }
    }
}
