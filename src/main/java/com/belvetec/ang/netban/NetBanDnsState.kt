/*
 * Works out how DNS can be probed for a config and keeps that record in settings under a fixed
 * key. capture parses the raw config JSON, scans its local inbounds, adds the resolver list stored
 * under VPN_DNS and writes a record carrying a fresh random token. read returns that record only
 * once capture has stored one, and optionally only for a matching guid. clear writes an empty
 * string, which no longer parses as JSON, so read then returns null.
 */
package com.belvetec.ang.netban

import com.belvetec.ang.handler.MmkvManager
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object NetBanDnsState {
    private const val KEY = "netban_active_dns_probe"
    const val VPN_DNS = "netban_effective_vpn_dns"

    // Records how DNS can be probed for this config: fake DNS is unsupported,
    // a local UDP dokodemo-door "dns-in" inbound means the core resolves,
    // a UDP-capable socks/mixed inbound with known resolvers means proxying,
    // and anything else is unsupported.
    fun capture(raw: String, guid: String, socksPort: Int) {
        val value = JSONObject(raw)
        // Fake DNS counts if the top-level fakedns array is non-empty, or if the quoted text
        // "fakedns" appears anywhere in the serialized dns.servers array.
        val fake = value.optJSONArray("fakedns")?.length()
            ?.let { it > 0 } == true ||
            value.optJSONObject("dns")?.optJSONArray("servers")
                ?.toString()?.contains("\"fakedns\"") == true
        var localDnsPort = 0
        var socksUdp = false
        val inbounds = value.optJSONArray("inbounds") ?: JSONArray()
        for (index in 0 until inbounds.length()) {
            val inbound = inbounds.optJSONObject(index) ?: continue
            // An inbound with no listen field is treated as loopback, and inbounds bound to other
            // addresses are skipped.
            val listen = inbound.optString("listen", "127.0.0.1")
            if (listen !in setOf("127.0.0.1", "localhost", "0.0.0.0")) continue
            if (inbound.optString("tag") == "dns-in" &&
                inbound.optString("protocol") == "dokodemo-door" &&
                inbound.optJSONObject("settings")
                    ?.optString("network")?.split(',')?.contains("udp") == true
            ) {
                // If several inbounds match, the last one's port is kept; a missing port gives 0,
                // which later fails the 1..65535 check.
                localDnsPort = inbound.optInt("port")
            }
            // A socks or mixed inbound counts only when its port equals the socksPort passed in.
            if (inbound.optString("protocol") in setOf("socks", "mixed") &&
                inbound.optInt("port") == socksPort &&
                inbound.optJSONObject("settings")?.optBoolean("udp") == true
            ) {
                socksUdp = true
            }
        }
        // A missing or malformed VPN_DNS value becomes an empty array, which rules out proxy mode.
        val resolvers = try {
            JSONArray(MmkvManager.decodeSettingsString(VPN_DNS) ?: "[]")
        } catch (_: Exception) {
            JSONArray()
        }
        // Branch order sets precedence: a config with fakedns and a dns-in inbound on port 10853
        // is still recorded as fake_unsupported.
        val mode = when {
            fake -> "fake_unsupported"
            localDnsPort in 1..65535 -> "core"
            socksUdp && resolvers.length() > 0 -> "proxy"
            else -> "unsupported"
        }
        MmkvManager.encodeSettings(
            KEY,
            JSONObject()
                .put("guid", guid)
                .put("token", UUID.randomUUID().toString())
                .put("mode", mode)
                .put("localPort", localDnsPort)
                .put("socksPort", socksPort)
                .put("resolvers", resolvers)
                .toString(),
        )
    }

    /**
     * A null guid accepts whatever record is stored.
     */
    fun read(guid: String? = null): JSONObject? = try {
        JSONObject(MmkvManager.decodeSettingsString(KEY) ?: "{}")
            .takeIf { it.has("token") && (guid == null || it.optString("guid") == guid) }
    } catch (_: Exception) {
        null
    }

    fun clear() {
        MmkvManager.encodeSettings(KEY, "")
    }
}
