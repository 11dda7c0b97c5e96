/*
 * Produces the JSON config the proxy core runs for one stored server. getV2rayConfig either
 * returns a CUSTOM server's stored raw JSON, or asks AngConfigManager.outbound for the proxy
 * outbound and wraps it in build. build adds a local SOCKS inbound, direct and block outbounds,
 * DNS and routing, shaped by boolean settings read through NetBanPreferences. Any failure comes
 * back as a false ConfigResult rather than an exception.
 */
package com.belvetec.ang.handler

import android.content.Context
import com.belvetec.ang.dto.EConfigType
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object V2rayConfigManager {
    /**
     * status is false with empty content when the server is missing or no config could be
     * produced.
     */
    data class ConfigResult(val status: Boolean, val content: String = "")

    /**
     * Local port of the optional DNS inbound that is added when localDns is on.
     */
    const val LOCAL_DNS_PORT = 10853

    /** The core's JSON for a server: a custom config as stored, else built from the settings. */
    fun getV2rayConfig(context: Context, guid: String): ConfigResult = try {
        val profile = MmkvManager.decodeServerConfig(guid) ?: return ConfigResult(false)
        if (profile.configType == EConfigType.CUSTOM) {
            val raw = MmkvManager.decodeServerRaw(guid).orEmpty()
            // A custom config is returned as stored, with status true only if it parses as a JSON
            // object.
            ConfigResult(JsonParser.parseString(raw).isJsonObject, raw)
        } else ConfigResult(true, build(AngConfigManager.outbound(profile)).toString())
    } catch (_: Exception) {
        // Any exception, including outbound's error for CUSTOM or a flag name missing from the
        // preference map, becomes a false result.
        ConfigResult(false)
    }

    /**
     * Maps a short name to its setting key through NetBanPreferences.booleans, whose getValue
     * throws for a name not in the map; only sniffing defaults to on.
     */
    private fun flag(name: String) = MmkvManager.decodeSettingsBool(NetBanPreferences.booleans.getValue(name), name == "sniffing")

    /**
     * JsonObjects are added as objects and any other value as its string.
     */
    private fun array(vararg values: Any) = JsonArray().apply { values.forEach { if (it is JsonObject) add(it) else add(it.toString()) } }

    private fun obj(block: JsonObject.() -> Unit) = JsonObject().apply(block)

    private fun build(proxy: JsonObject): JsonObject {
        val dns = MmkvManager.decodeSettingsString("pref_remote_dns")?.takeIf { it.isNotBlank() } ?: "1.1.1.1"
        val fakeDns = flag("fakeDns")
        val ipv6 = flag("ipv6")
        val inbounds = JsonArray()
        inbounds.add(obj {
            addProperty("tag", "socks"); addProperty("port", SettingsManager.getSocksPort()); addProperty("listen", "127.0.0.1")
            addProperty("protocol", "socks")
            add("settings", obj { addProperty("auth", "noauth"); addProperty("udp", true) })
            add("sniffing", obj {
                addProperty("enabled", flag("sniffing")); addProperty("routeOnly", flag("routeOnly"))
                // fakedns is added to sniffing's destOverride only when fake DNS is on.
                add("destOverride", if (fakeDns) array("http", "tls", "fakedns") else array("http", "tls"))
            })
        })
        // The proxy outbound is listed first, then direct and block; no rule here routes traffic
        // to direct or block.
        val outbounds = array(proxy, obj { addProperty("tag", "direct"); addProperty("protocol", "freedom")
            add("settings", obj { addProperty("domainStrategy", if (ipv6) "UseIPv6v4" else "UseIPv4") }) },
            obj { addProperty("tag", "block"); addProperty("protocol", "blackhole") })
        val rules = JsonArray()
        if (flag("localDns")) {
            val host = dns.substringAfter("://").substringBefore('/').substringBefore(':').ifBlank { "1.1.1.1" }
            inbounds.add(obj {
                addProperty("tag", "dns-in"); addProperty("port", LOCAL_DNS_PORT); addProperty("listen", "127.0.0.1"); addProperty("protocol", "dokodemo-door")
                add("settings", obj { addProperty("address", host); addProperty("port", 53); addProperty("network", "tcp,udp") })
            })
            outbounds.add(obj { addProperty("tag", "dns-out"); addProperty("protocol", "dns") })
            // Only traffic from the local DNS inbound is routed, and it goes to the dns outbound.
            rules.add(obj { addProperty("type", "field"); add("inboundTag", array("dns-in")); addProperty("outboundTag", "dns-out") })
        }
        if (flag("fragment")) {
            outbounds.add(obj { addProperty("tag", "fragment"); addProperty("protocol", "freedom")
                add("settings", obj { add("fragment", obj { addProperty("packets", "tlshello"); addProperty("length", "100-200"); addProperty("interval", "10-20") }) }) })
            // The proxy dials through the fragment outbound via sockopt.dialerProxy;
            // streamSettings is created when missing, as for WireGuard, and any existing sockopt
            // is replaced.
            val stream = proxy.getAsJsonObject("streamSettings") ?: JsonObject().also { proxy.add("streamSettings", it) }
            stream.add("sockopt", obj { addProperty("dialerProxy", "fragment") })
        }
        return obj {
            add("log", obj { addProperty("loglevel", "warning") })
            add("inbounds", inbounds)
            add("outbounds", outbounds)
            // With fake DNS on, fakedns is queried before the remote server; queryStrategy follows
            // the ipv6 flag.
            add("dns", obj { add("servers", if (fakeDns) array("fakedns", dns) else array(dns)); addProperty("queryStrategy", if (ipv6) "UseIP" else "UseIPv4") })
            if (fakeDns) add("fakedns", array(obj { addProperty("ipPool", "198.18.0.0/15"); addProperty("poolSize", 10000) }))
            add("routing", obj { addProperty("domainStrategy", "IPIfNonMatch"); add("rules", rules) })
        }
    }
}
