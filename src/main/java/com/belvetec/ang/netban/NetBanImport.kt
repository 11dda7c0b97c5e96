package com.belvetec.ang.netban

import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.dto.ProfileItem
import java.net.URI
import java.net.URLDecoder
import java.util.Locale

/** Cleans pasted or fetched text before the link parsers see it. */
object NetBanImport {
    private val invisible = Regex("[\uFEFF\u200B\u200C\u200D\u2060\u00AD]")
    private val hostPort = Regex("(?:[^\\s:@/]+(?::[^\\s@/]*)?@)?(?:[A-Za-z0-9.-]+|\\[[0-9a-fA-F:.]+]):[0-9]{1,5}")

    fun clean(text: String): String = text.replace(invisible, "").replace("\r\n", "\n").replace('\r', '\n').trim()

    /** Trims a line, lowers its scheme and spells hy2 as hysteria2. */
    fun normalizeLink(line: String): String {
        val value = clean(line)
        val scheme = value.substringBefore("://", "")
        if (scheme.isEmpty() || !scheme.all { it.isLetterOrDigit() }) return value
        val lower = scheme.lowercase(Locale.ROOT).let { if (it == "hy2") "hysteria2" else it }
        return lower + "://" + value.substringAfter("://")
    }

    /** An https line that names a proxy (credentials or a port, no path or query), not a subscription address. */
    fun isHttpProxy(line: String): Boolean = try {
        val uri = URI(normalizeLink(line))
        uri.scheme == "https" && uri.rawQuery == null && uri.rawPath.orEmpty().trimEnd('/').isEmpty() &&
            (uri.rawUserInfo != null || uri.port != -1)
    } catch (_: Exception) {
        false
    }

    /** Percent-decodes user info for Basic credentials; '+' stays a plus. */
    fun percent(userInfo: String): String = URLDecoder.decode(userInfo.replace("+", "%2B"), "UTF-8")

    /** What was typed as an HTTP proxy, such as host:port or user:pass@host:port, as an http link. */
    fun httpHint(payload: String): String {
        val value = clean(payload)
        return if (!value.contains("://") && hostPort.matches(value)) "http://$value" else value
    }

    /** The manual form: type, remarks, server, port and the kind's own fields; other keys are link parameters. */
    fun manual(fields: Map<String, String>): ProfileItem {
        val type = EConfigType.entries.firstOrNull { it != EConfigType.CUSTOM && it.name.equals(fields["type"].orEmpty(), true) }
            ?: throw IllegalArgumentException("type")
        val server = fields["server"].orEmpty().trim().removeSurrounding("[", "]")
        val port = fields["port"].orEmpty().trim()
        require(server.isNotBlank() && server.none { it.isWhitespace() || it in "/@?#" } && port.toIntOrNull() in 1..65535)
        val own = setOf("type", "remarks", "server", "port", "password", "username", "method", "obfsPassword", "portHopping", "portHoppingInterval")
        fun field(name: String) = fields[name]?.trim()?.takeIf { it.isNotEmpty() }
        return ProfileItem(
            configType = type,
            remarks = field("remarks") ?: server,
            server = server,
            serverPort = port,
            password = field("password"),
            username = field("username"),
            method = field("method"),
            obfsPassword = field("obfsPassword"),
            portHopping = field("portHopping"),
            portHoppingInterval = field("portHoppingInterval"),
            params = fields.filterKeys { it !in own }.mapValues { it.value.trim() }.filterValues { it.isNotEmpty() },
        )
    }
}
