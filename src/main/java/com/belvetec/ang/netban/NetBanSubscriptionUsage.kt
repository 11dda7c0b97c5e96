/*
 * Holds the traffic and quota figures parsed from a semicolon-separated header of upload,
 * download, total and expire. used and remaining derive their values while keeping sums within
 * MAX.
 */
package com.belvetec.ang.netban

import java.util.Locale

data class NetBanSubscriptionUsage(
    val upload: Long? = null,
    val download: Long? = null,
    val total: Long? = null,
    val expires: Long? = null,
    val reportedAt: Long = 0
) {
    /**
     * Returns null when either part is missing or when the sum would pass MAX. Comparing upload
     * with MAX minus download avoids overflowing the Long.
     */
    fun used(): Long? = if (upload == null || download == null || upload > MAX - download) null else upload + download
    fun remaining(): Long? {
        // A total of zero or below counts as unknown.
        val capacity = total?.takeIf { it > 0 } ?: return null
        val consumed = used() ?: return null
        return (capacity - consumed).coerceAtLeast(0)
    }

    companion object {
        // Largest integer exactly representable as a double (2^53 - 1)
        const val MAX = 9_007_199_254_740_991L

        /**
         * Any invalid part rejects the whole header with null. The value of at becomes reportedAt.
         */
        fun parse(header: String?, at: Long = System.currentTimeMillis()): NetBanSubscriptionUsage? {
            if (header.isNullOrBlank() || header.length > 4096 || header.any { it == '\r' || it == '\n' }) return null
            val values = linkedMapOf<String, Long>()
            header.split(';').forEach { part ->
                val key = part.substringBefore('=').trim().lowercase(Locale.ROOT)
                // Unknown keys are ignored, so "a=1; upload=5" yields upload 5.
                if (key !in setOf("upload", "download", "total", "expire")) return@forEach
                // A repeated known key, or a known key with no '=', rejects the header.
                if (!part.contains('=') || values.containsKey(key)) return null
                val raw = part.substringAfter('=').trim()
                // Only digits are accepted, with no sign or decimal point. toLongOrNull still
                // catches digit strings too large for a Long.
                if (!Regex("[0-9]+").matches(raw)) return null
                val value = raw.toLongOrNull() ?: return null
                // expire is in epoch seconds, capped at the end of year 9999
                if (value > if (key == "expire") 253_402_300_799L else MAX) return null
                values[key] = value
            }
            // A header with no known key is rejected, and the sum check mirrors used().
            if (values.isEmpty() || values["upload"] != null && values["download"] != null && values.getValue("upload") > MAX - values.getValue("download")) return null
            // expire is converted from seconds to milliseconds, so 1700000000 becomes
            // 1700000000000.
            return NetBanSubscriptionUsage(values["upload"], values["download"], values["total"], values["expire"]?.times(1000), at)
        }
    }
}
