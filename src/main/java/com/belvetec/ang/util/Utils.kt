package com.belvetec.ang.util

import java.util.Base64

object Utils {
    /** Base64, standard or URL-safe, with or without padding and line breaks. */
    fun decode(text: String): String {
        val clean = text.trim().replace(Regex("\\s"), "").trimEnd('=')
        require(clean.isNotEmpty())
        val padded = clean.padEnd((clean.length + 3) / 4 * 4, '=')
        val bytes = if (clean.any { it == '-' || it == '_' }) Base64.getUrlDecoder().decode(padded) else Base64.getDecoder().decode(padded)
        return bytes.toString(Charsets.UTF_8)
    }
}
