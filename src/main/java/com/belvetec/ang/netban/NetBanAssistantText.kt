/*
 * Redacts sensitive content from free text. Anything that looks like a proxy or WireGuard
 * configuration replaces the whole text. Otherwise, links, UUIDs, long tokens, IP addresses,
 * emails and long digit runs are replaced in turn with bracketed labels. Links go first, so
 * addresses inside them vanish with the link.
 */
package com.belvetec.ang.netban

internal object NetBanAssistantText {
    fun scrub(value: String): String {
        if (Regex("(?:\"(?:outbounds|privateKey|private_key|presharedKey)\"\\s*:|\\[Interface\\]|PrivateKey\\s*=)", RegexOption.IGNORE_CASE).containsMatchIn(value))
            return "[configuration removed]"
        var text = value
        text = text.replace(Regex("(?:https?|vless|vmess|trojan|ss|socks5?|wireguard|hysteria2|hy2)://[^\\s<>\"']+", RegexOption.IGNORE_CASE),
            "[private link removed]")
        text = text.replace(Regex("\\b[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}\\b", RegexOption.IGNORE_CASE),
            "[id removed]")
        text = text.replace(Regex("\\b[A-Za-z0-9_+/=-]{40,}\\b"), "[secret removed]")
        text = text.replace(Regex("\\b(?:[0-9]{1,3}\\.){3}[0-9]{1,3}\\b"), "[IP removed]")
        // Matches two or more colon-ended hex groups not touching letters or digits, so "::1" is
        // caught.
        text = text.replace(Regex("(?<![a-z0-9])(?:[a-f0-9]{0,4}:){2,}[a-f0-9]{0,4}(?![a-z0-9])",
            RegexOption.IGNORE_CASE), "[IP removed]")
        text = text.replace(Regex("\\b[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}\\b"), "[contact removed]")
        // Counts Persian and Arabic-Indic digits too: 10 to 19 digits, each optionally followed by
        // one space or hyphen.
        text = text.replace(Regex("(?:[0-9\u06F0-\u06F9\u0660-\u0669][ -]?){10,19}"), "[number removed]")
        // Tab, newline and carriage return are outside this class and survive.
        return text.replace(Regex("[\\x00-\\x08\\x0b\\x0c\\x0e-\\x1f]"), "").trim()
    }
}
