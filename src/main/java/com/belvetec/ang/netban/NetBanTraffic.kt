/*
 * Prepares a JSON proxy config to emit outbound traffic statistics and turns the statistics text
 * into byte rates. `enable` adds a `stats` object and the uplink and downlink flags under
 * `policy.system`, and makes sure the primary outbound has a tag. `primaryTag` picks that same
 * outbound with the same order of choice and returns its tag, which `rates` then uses to filter
 * entries. `Session` keeps running totals under a lock.
 */
package com.belvetec.ang.netban

import com.google.gson.JsonObject
import com.google.gson.JsonParser

object NetBanTraffic {
    data class Rates(val upload: Long, val download: Long)

    class Session {
        var upload = 0L
            private set
        var download = 0L
            private set

        @Synchronized
        fun reset() {
            upload = 0L
            download = 0L
        }

        @Synchronized
        fun add(raw: String, tag: String): Rates {
            // With 1000 ms elapsed, each rate equals the byte count, so "proxy,uplink,500" adds
            // 500 to `upload`.
            val delta = rates(raw, tag, 1_000)
            upload = upload.saturatingAdd(delta.upload)
            download = download.saturatingAdd(delta.download)
            return Rates(upload, download)
        }
    }

    fun enable(raw: String): String {
        val root = JsonParser.parseString(raw).asJsonObject
        if (!root.has("stats") || root["stats"].isJsonNull) root.add("stats", JsonObject())
        // The existing object is reused; a missing or JSON-null one is replaced by a new, attached
        // object.
        val policy = root["policy"]?.takeIf { !it.isJsonNull }?.asJsonObject.let {
            if (it == null) JsonObject().also { created -> root.add("policy", created) } else it
        }
        val system = policy["system"]?.takeIf { !it.isJsonNull }?.asJsonObject.let {
            if (it == null) JsonObject().also { created -> policy.add("system", created) } else it
        }
        system.addProperty("statsOutboundUplink", true)
        system.addProperty("statsOutboundDownlink", true)
        // Without an outbounds array, the statistics settings are still returned.
        val outbounds = root.getAsJsonArray("outbounds") ?: return root.toString()
        val processing = outbounds.map { it.asJsonObject }
        // This order must match `primaryTag`, so that the tag added here is the one later looked
        // up.
        val primary = processing.firstOrNull { it.tagOrNull() == "proxy" }
            ?: processing.firstOrNull { it["protocol"]?.asString !in setOf("freedom", "blackhole", "dns", "loopback") }
            ?: outbounds.firstOrNull()?.asJsonObject
        primary?.let {
            if (it.tagOrNull().isNullOrBlank()) {
                val used = outbounds.mapNotNull { item -> item.asJsonObject.tagOrNull() }.toSet()
                var tag = "netban-traffic"
                // If "netban-traffic" is taken, the tag becomes "netban-traffic-proxy", and so on
                // until it is unused.
                while (tag in used) tag += "-proxy"
                it.addProperty("tag", tag)
            }
        }
        return root.toString()
    }

    /**
     * Returns "" when the chosen outbound has no tag, and "proxy" when there is no outbounds
     * array.
     */
    fun primaryTag(raw: String): String =
        JsonParser.parseString(raw).asJsonObject.getAsJsonArray("outbounds")
            ?.map { it.asJsonObject }
            ?.let { items ->
                (items.firstOrNull { it.tagOrNull() == "proxy" }
                    ?: items.firstOrNull {
                        it["protocol"]?.asString !in setOf("freedom", "blackhole", "dns", "loopback")
                    }
                    ?: items.firstOrNull())
                    ?.tagOrNull()
                    .orEmpty()
            }
            ?: "proxy"

    // Entries are `tag,direction,bytes`, separated by ';'.
    fun rates(raw: String, tag: String, elapsedMillis: Long): Rates {
        if (elapsedMillis <= 0) return Rates(0, 0)
        var upload = 0L
        var download = 0L
        raw.split(';').forEach { item ->
            val comma = item.lastIndexOf(',')
            if (comma < 0) return@forEach
            val key = item.substring(0, comma)
            val property = key.lastIndexOf(',')
            if (property < 0 || key.substring(0, property) != tag) return@forEach
            // Negative counts become 0, non-numeric values are skipped, and a later duplicate
            // overwrites an earlier one.
            val value = item.substring(comma + 1).toLongOrNull()?.coerceAtLeast(0) ?: return@forEach
            when (key.substring(property + 1)) {
                "uplink" -> upload = value
                "downlink" -> download = value
            }
        }
        return Rates(rate(elapsedMillis, upload), rate(elapsedMillis, download))
    }

    private fun rate(elapsedMillis: Long, bytes: Long): Long =
        (bytes.toDouble() * 1000.0 / elapsedMillis).coerceAtMost(Long.MAX_VALUE.toDouble()).toLong()

    private fun JsonObject.tagOrNull(): String? = get("tag")?.takeIf { !it.isJsonNull }?.asString

    private fun Long.saturatingAdd(other: Long): Long =
        if (Long.MAX_VALUE - this < other) Long.MAX_VALUE else this + other
}
