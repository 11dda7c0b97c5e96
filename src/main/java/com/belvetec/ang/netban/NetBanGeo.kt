/*
 * Answers two questions for a proxy client: which country each IP address belongs to, and which
 * server host a JSON proxy configuration finally connects to. lookup reads a protobuf list of
 * country groups through the private Proto reader and keeps the longest matching prefix for each
 * address across all groups, checking the cancelled callback as it goes. customEndpoint extracts a
 * host from each server outbound, then follows proxy chaining links to pick one of them.
 * endpointAddress and publicAddress then choose a resolved address outside local, private and
 * shared ranges.
 */
package com.belvetec.ang.netban

import com.google.gson.JsonParser
import java.net.InetAddress
import java.util.Locale
import java.util.concurrent.CancellationException

object NetBanGeo {
    /**
     * Accepted codes are the JDK's ISO 3166 two-letter codes plus "XK"; groups with any other
     * code, including an empty one, are parsed but never reported.
     */
    private val countries = Locale.getISOCountries().toSet() + "XK"

    // For each address, the country code of the longest matching prefix, or null when none matches.
    fun lookup(
        data: ByteArray,
        addresses: List<ByteArray>,
        cancelled: () -> Boolean = { false },
    ): List<String?> {
        val result = arrayOfNulls<String>(addresses.size)
        // Longest prefix length accepted so far for each address; -1 means no match, so even a /0
        // rule beats it, and ties keep the earlier group because the test below is strict.
        val best = IntArray(addresses.size) { -1 }
        var groups = 0
        Proto(data).let { rows ->
            while (rows.more()) {
                // A tag is the field number shifted left by three plus the wire type: 10 is field
                // 1 length-delimited, 18 is field 2 length-delimited, 16 is field 2 varint and 24
                // is field 3 varint.
                val tag = rows.varint()
                if (tag != 10) {
                    rows.skip(tag); continue
                }
                rows.child().let { entry ->
                    var code = ""
                    var reverse = false
                    // Kept per group, apart from best, because the code and the reverse flag may
                    // come after the rules and decide whether the group counts at all.
                    val prefixes = IntArray(addresses.size) { -1 }
                    var rules = 0
                    while (entry.more()) when (val field = entry.varint()) {
                        10 -> code = entry.bytes().toString(Charsets.US_ASCII).uppercase(Locale.ROOT)
                        18 -> entry.child().let { item ->
                            var ip: ByteArray? = null
                            var length = -1
                            while (item.more()) when (val itemField = item.varint()) {
                                10 -> ip = item.bytes()
                                16 -> length = item.varint()
                                else -> item.skip(itemField)
                            }
                            // Only 4- or 16-byte networks with a length within the family's bit
                            // count are used, so a missing length (-1) or /33 on IPv4 is ignored.
                            ip?.takeIf { it.size == 4 || it.size == 16 }?.also { network ->
                                if (length in 0..network.size * 8) addresses.forEachIndexed { index, target ->
                                    if (length > prefixes[index] && contains(network, target, length)) prefixes[index] = length
                                }
                            }
                            // Cancellation is polled every 4096 rules and every 8 groups, and it
                            // throws CancellationException, so lookup returns no partial result.
                            if (++rules % 4096 == 0 && cancelled()) throw CancellationException()
                        }
                        24 -> reverse = entry.varint() != 0
                        else -> entry.skip(field)
                    }
                    if (!reverse && code in countries) prefixes.forEachIndexed { index, length ->
                        if (length > best[index]) {
                            best[index] = length
                            result[index] = code
                        }
                    }
                }
                if (++groups % 8 == 0 && cancelled()) throw CancellationException()
            }
        }
        return result.asList()
    }

    /**
     * Families must match, so an IPv4 target never matches an IPv6 rule; when bits is the full
     * width, rest is 0 and the function returns before indexing past the arrays.
     */
    private fun contains(network: ByteArray, target: ByteArray, bits: Int): Boolean {
        if (network.size != target.size) return false
        val whole = bits / 8
        for (i in 0 until whole) if (network[i] != target[i]) return false
        val rest = bits % 8
        // For bits 20, whole is 2 and rest is 4, so the mask 0xFF shl 4 keeps only the top four
        // bits of byte 2; any sign extension either cancels in the xor or comes with a differing
        // bit 7, which the mask keeps.
        return rest == 0 || ((network[whole].toInt() xor target[whole].toInt()) and (0xFF shl 8 - rest)) == 0
    }

    // Host of the outbound the proxy chain ends at, falling back to the first usable server outbound.
    fun customEndpoint(raw: String): String? = try {
        val outbounds = JsonParser.parseString(raw).asJsonObject.getAsJsonArray("outbounds")
        val endpoints = outbounds.mapNotNull { node ->
            val item = node.asJsonObject
            if (item["protocol"]?.asString !in SERVER_PROTOCOLS) return@mapNotNull null
            val settings = item.getAsJsonObject("settings") ?: return@mapNotNull null
            // Hosts are tried in this order: settings.address, the only entry of vnext or servers,
            // then for wireguard the only peer's endpoint; lists with more than one entry give no
            // host.
            val value = settings["address"]?.asString?.takeIf { it.isNotBlank() } ?: listOf("vnext", "servers").firstNotNullOfOrNull { key ->
                settings.getAsJsonArray(key)?.takeIf { it.size() == 1 }?.get(0)?.asJsonObject?.get("address")?.asString?.takeIf { it.isNotBlank() }
            } ?: settings.takeIf { item["protocol"]?.asString == "wireguard" }?.getAsJsonArray("peers")?.takeIf { it.size() == 1 }?.get(0)?.asJsonObject?.get("endpoint")?.asString?.let {
                if (it.startsWith("[")) it.substringAfter('[').substringBefore(']') else it.substringBeforeLast(':', "")
            }
            value?.trim()?.removeSurrounding("[", "]")?.takeIf { host -> host.isNotBlank() && host.length <= 253 && !host.any { it.isWhitespace() || it in "/\\@?#" } }?.let { host -> (item["tag"]?.asString ?: "") to host }
        }
        val outs = outbounds.map { it.asJsonObject }
        // The first outbound is the start when it is a server, otherwise the one tagged proxy,
        // otherwise the first server outbound.
        var current = outs.firstOrNull()?.takeIf { it["protocol"]?.asString in SERVER_PROTOCOLS }
            ?: outs.firstOrNull { it["tag"]?.asString == "proxy" }
            ?: outs.firstOrNull { it["protocol"]?.asString in SERVER_PROTOCOLS }
        val visited = hashSetOf<String>()
        // Follow proxySettings / dialerProxy links, at most once per tag.
        repeat(outs.size) {
            val tag = current?.getAsJsonObject("proxySettings")?.get("tag")?.asString
                ?: current?.getAsJsonObject("streamSettings")?.getAsJsonObject("sockopt")?.get("dialerProxy")?.asString
                ?: return@repeat
            // The walk is bounded at one hop per outbound; a tag that names no outbound keeps
            // current, and later iterations then exit early.
            if (tag.isNotBlank() && visited.add(tag)) current = outs.firstOrNull { it["tag"]?.asString == tag } ?: current else return@repeat
        }
        // The endpoint whose tag matches the final outbound wins, otherwise the first collected
        // one; an untagged outbound matches the first untagged endpoint.
        val tag = current?.get("tag")?.asString ?: ""
        (endpoints.firstOrNull { it.first == tag } ?: endpoints.firstOrNull())?.second
    } catch (e: Exception) {
        // Malformed JSON, a missing outbounds array or a non-object element all end here as null.
        null
    }

    fun endpointAddress(addresses: List<InetAddress>, preferIpv6: Boolean): InetAddress? {
        val public = addresses.filter(::publicAddress)
        // Prefers the first public address whose family matches (16 bytes means IPv6), then any
        // public address, and gives null when none is public.
        return public.firstOrNull { (it.address.size == 16) == preferIpv6 } ?: addresses.firstOrNull(::publicAddress)
    }

    // Excludes local, multicast, unique local (fc00::/7) and shared (100.64.0.0/10) addresses.
    fun publicAddress(address: InetAddress): Boolean {
        val bytes = address.address
        // JDK site-local covers 10/8, 172.16/12, 192.168/16 and fec0::/10; the IPv4 byte test
        // matches a first byte of 100 and a second byte of 64 to 127.
        return !address.isLoopbackAddress && !address.isSiteLocalAddress && !address.isLinkLocalAddress &&
            !address.isMulticastAddress && !address.isAnyLocalAddress &&
            (bytes.size != 16 || bytes[0].toInt() and 0xFE != 0xFC) &&
            (bytes.size != 4 || bytes[0].toInt() and 0xFF != 100 || bytes[1].toInt() and 0xC0 != 64)
    }

    // Minimal protobuf reader over data[offset, end).
    private class Proto(private val data: ByteArray, private var offset: Int = 0, private val end: Int = data.size) {
        fun more() = offset < end
        /**
         * Reads up to ten 7-bit groups, least significant first; running past end or a value above
         * Int.MAX_VALUE fails require with IllegalArgumentException.
         */
        fun varint(): Int {
            var result = 0L
            for (shift in 0 until 64 step 7) {
                require(offset < end)
                val byte = data[offset++].toInt() and 0xFF
                result = result or ((byte and 0x7F).toLong() shl shift)
                if (byte and 0x80 == 0) {
                    require(result in 0..Int.MAX_VALUE.toLong())
                    return result.toInt()
                }
            }
            error("Invalid protobuf")
        }
        fun child(): Proto {
            val n = varint()
            require(n <= end - offset)
            // The child shares the array but is limited to the next n bytes, and the parent skips
            // past them so reading resumes after the submessage.
            return Proto(data, offset, offset + n).also { offset += n }
        }
        fun bytes() = child().let { data.copyOfRange(it.offset, it.end) }
        fun skip(tag: Int) {
            // The low three bits choose the wire type; wire types 3, 4, 6 and 7 are rejected.
            val length = when (tag and 7) {
                0 -> {
                    var varintSize = 0
                    do {
                        // A skipped varint may be at most ten bytes long, which matches the limit
                        // in varint.
                        require(offset < end && varintSize++ < 10)
                    } while (data[offset++].toInt() and 0x80 != 0)
                    0
                }
                1 -> { require(end - offset >= 8); 8 }
                2 -> varint()
                5 -> { require(end - offset >= 4); 4 }
                else -> error("Invalid wire type")
            }
            require(length <= end - offset)
            offset += length
        }
    }

    /**
     * Outbound protocols treated as remote servers; only wireguard also has its peer endpoint
     * read.
     */
    private val SERVER_PROTOCOLS = setOf("vless", "vmess", "trojan", "shadowsocks", "socks", "http", "hysteria2", "wireguard")
}
