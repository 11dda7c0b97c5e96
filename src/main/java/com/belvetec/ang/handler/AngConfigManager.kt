/*
 * Turns pasted or fetched text into stored servers, and turns stored servers back into links or
 * into the core's outbound JSON. Import starts in importBatchConfig. It stores https subscription
 * lines and fetches them through updateConfigViaSub, which passes each reply back into
 * importBatchConfig. The remaining lines go to parseBatchConfig and parseLink, then a
 * base64-decoded retry, then parseCustomConfigServer. Every result is written through MmkvManager,
 * whose server list and per-guid entries are the shared state. toLink writes the same link shapes
 * that parseLink reads, and outbound is what V2rayConfigManager wraps into a full config.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.dto.SubscriptionItem
import com.belvetec.ang.netban.NetBanGeo
import com.belvetec.ang.netban.NetBanImport
import com.belvetec.ang.netban.NetBanSubscriptionClient
import com.belvetec.ang.util.Utils
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64

/** Reads servers from links, lists, subscriptions and whole configs, and writes them back as links. */
object AngConfigManager {
    /** Imports links, a base64 list of links, https subscription addresses or a whole config: (servers, subscriptions). */
    fun importBatchConfig(text: String?, subscriptionId: String, append: Boolean): Pair<Int, Int> {
        // Invisible characters and mixed line endings are stripped once here; input with nothing
        // left imports nothing.
        val clean = NetBanImport.clean(text.orEmpty())
        if (clean.isEmpty()) return 0 to 0
        val subscriptions = clean.lines().map(NetBanImport::normalizeLink).filter {
            it.startsWith("https://") && !NetBanImport.isHttpProxy(it) && !it.contains(' ')
        }
        var subs = 0
        subscriptions.distinct().forEach { url ->
            val item = SubscriptionItem(remarks = url.substringAfter("://").substringBefore('/'), url = url)
            // The id comes from the address's hash, so pasting the same address again reaches the
            // same record; an existing record is kept, not overwritten, and its stored copy is the
            // one refreshed.
            val id = "sub-" + Integer.toHexString(url.hashCode())
            if (MmkvManager.decodeSubscription(id) == null) MmkvManager.encodeSubscription(id, item)
            // Fetch and import failures are caught here, so one unreachable subscription does not
            // stop the others; it is still counted.
            runCatching { updateConfigViaSub(id to (MmkvManager.decodeSubscription(id) ?: item)) }
            subs++
        }
        // Subscription lines are matched by their normalized form, so a line whose scheme differs
        // only in case is removed as well.
        val rest = clean.lines().filterNot { NetBanImport.normalizeLink(it) in subscriptions }.joinToString("\n")
        // Each fallback runs only when the step before it stored nothing: plain links first, then
        // the whole rest decoded as base64 (a decode failure counts as 0), then a full config or
        // WireGuard text.
        var count = parseBatchConfig(rest, subscriptionId, append)
        if (count <= 0) count = runCatching { parseBatchConfig(Utils.decode(rest), subscriptionId, append) }.getOrDefault(0)
        if (count <= 0) count = parseCustomConfigServer(rest, subscriptionId)
        // The pair is (servers stored from non-subscription lines, subscription addresses seen);
        // servers stored by the subscription fetches are not counted in the first number.
        return count to subs
    }

    /** Stores each line that is a server link; the number stored. */
    fun parseBatchConfig(text: String, subscriptionId: String, append: Boolean): Int {
        // Lines that fail to parse (unknown scheme, bad port, missing password) are dropped one at
        // a time instead of failing the whole batch.
        val profiles = NetBanImport.clean(text).lines().mapNotNull { runCatching { parseLink(it) }.getOrNull() }
        // A subscription's existing servers are deleted only when something was parsed and append
        // is false; a blank subscriptionId never deletes anything.
        if (profiles.isNotEmpty() && !append && subscriptionId.isNotEmpty()) MmkvManager.removeServers(serversOf(subscriptionId))
        // A blank guid makes MmkvManager store each profile as a new server under a fresh guid.
        profiles.forEach { MmkvManager.encodeServerConfig("", it.copy(subscriptionId = subscriptionId)) }
        return profiles.size
    }

    /** A whole core config (or an array of them), stored raw as CUSTOM, or a WireGuard [Interface] text. */
    fun parseCustomConfigServer(text: String, subscriptionId: String): Int {
        val clean = NetBanImport.clean(text)
        // Any line reading [Interface], in any case, sends the whole text to the WireGuard reader;
        // text it cannot read imports nothing, and JSON is not tried.
        if (clean.lines().any { it.trim().equals("[Interface]", true) }) {
            val profile = runCatching { wireGuardText(clean) }.getOrNull() ?: return 0
            MmkvManager.encodeServerConfig("", profile.copy(subscriptionId = subscriptionId))
            return 1
        }
        // Text that is not JSON returns 0; an array keeps only its objects, and only objects with
        // an outbounds array count as configs.
        val root = runCatching { JsonParser.parseString(clean) }.getOrNull() ?: return 0
        val configs = when {
            root.isJsonObject -> listOf(root.asJsonObject)
            root.isJsonArray -> root.asJsonArray.filter { it.isJsonObject }.map { it.asJsonObject }
            else -> emptyList()
        }.filter { it.get("outbounds")?.isJsonArray == true }
        configs.forEach { config ->
            val raw = config.toString()
            val remarks = config.get("remarks")?.takeIf { it.isJsonPrimitive }?.asString
            val server = NetBanGeo.customEndpoint(raw)
            // Remarks fall back from the config's own remarks, to the endpoint found in the
            // config, to 'custom'.
            val guid = MmkvManager.encodeServerConfig("", ProfileItem(EConfigType.CUSTOM, subscriptionId, remarks = remarks ?: server ?: "custom", server = server))
            // The config text is saved verbatim under the guid just returned, where getV2rayConfig
            // and shareConfig read it back.
            MmkvManager.encodeServerRaw(guid, raw)
        }
        return configs.size
    }

    /** Fetches a subscription and replaces its servers with what it gives; the number imported. */
    fun updateConfigViaSub(subscription: Pair<String, SubscriptionItem>): Int {
        val (id, item) = subscription
        // The fetch runs before anything is removed; if it throws, the exception reaches the
        // caller and nothing changes.
        val reply = NetBanSubscriptionClient.fetch(item.url)
        // The old server set is captured before the import, so only those guids are removed
        // afterwards; new servers get fresh guids and survive.
        val before = serversOf(id)
        // append is true so parseBatchConfig deletes nothing; deletion waits until the import is
        // known to have produced servers.
        val count = importBatchConfig(reply.text, id, true).first
        // With zero imported, the old servers, lastUpdated, usage and portal all stay as they
        // were.
        if (count > 0) {
            MmkvManager.removeServers(before)
            item.lastUpdated = System.currentTimeMillis()
            // Usage and portal overwrite stored values only when the reply carries them.
            reply.usage?.let { item.usage = it }
            reply.portal?.let { item.webPageUrl = it }
            MmkvManager.encodeSubscription(id, item)
        }
        return count
    }

    /** What a server is shared as: its link, or the raw JSON of a custom config. */
    fun shareConfig(guid: String): String {
        // An unknown guid shares as an empty string, as does a CUSTOM server with no raw JSON.
        val profile = MmkvManager.decodeServerConfig(guid) ?: return ""
        return if (profile.configType == EConfigType.CUSTOM) MmkvManager.decodeServerRaw(guid).orEmpty() else toLink(profile)
    }

    /**
     * Scans every stored server and returns the guids tagged with this subscription id.
     */
    private fun serversOf(subscriptionId: String) =
        MmkvManager.decodeServerList().filter { MmkvManager.decodeServerConfig(it)?.subscriptionId == subscriptionId }.toSet()

    /**
     * '+' becomes %2B before decoding, so a plus in a password stays a plus instead of turning
     * into a space.
     */
    private fun dec(value: String) = URLDecoder.decode(value.replace("+", "%2B"), "UTF-8")
    /**
     * URLEncoder writes spaces as '+', which are rewritten as %20 so that dec reads them back as
     * spaces; for example 'a b+c' becomes 'a%20b%2Bc'.
     */
    private fun enc(value: String) = URLEncoder.encode(value, "UTF-8").replace("+", "%20")
    private fun b64(value: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(value.toByteArray())

    fun parseLink(line: String): ProfileItem? {
        val link = NetBanImport.normalizeLink(line)
        // An https proxy line is the HTTP proxy over TLS.
        val https = NetBanImport.isHttpProxy(link)
        // The first prefix match wins, and CUSTOM is never tried because its prefix is empty;
        // 'hy2' has already become hysteria2 in normalizeLink.
        val type = if (https) EConfigType.HTTP else EConfigType.entries.firstOrNull { it.scheme.isNotEmpty() && link.startsWith(it.scheme) } ?: return null
        // vmess links carry base64 JSON rather than the user@host:port shape, so they have their
        // own reader.
        if (type == EConfigType.VMESS) return vmess(link)
        var rest = if (https) link.removePrefix("https://") else link.removePrefix(type.scheme)
        // The fragment is split off before the query, so a '?' inside the remarks is not read as
        // the start of the query.
        val remarks = dec(rest.substringAfter('#', ""))
        rest = rest.substringBefore('#')
        // Query pieces without '=' are ignored; a repeated key keeps its last value.
        val query = rest.substringAfter('?', "").split('&').filter { it.contains('=') }
            .associate { dec(it.substringBefore('=')) to dec(it.substringAfter('=')) }
        rest = rest.substringBefore('?').trimEnd('/')
        // The last '@' separates the user part from the address, so a password containing '@'
        // stays whole.
        var user = if (rest.contains('@')) rest.substringBeforeLast('@') else null
        var address = rest.substringAfterLast('@')
        // A shadowsocks link with no '@' is the form where everything after the scheme is base64
        // of method:password@host:port.
        if (type == EConfigType.SHADOWSOCKS && user == null) {
            val plain = Utils.decode(address)
            user = plain.substringBeforeLast('@'); address = plain.substringAfterLast('@')
        } else if (user != null && (type == EConfigType.SHADOWSOCKS || type == EConfigType.SOCKS) && !dec(user).contains(':')) {
            user = runCatching { Utils.decode(dec(user!!)) }.getOrDefault(user)
        }
        // A bracketed IPv6 host is unwrapped, so '[::1]:443' gives host ::1; otherwise the last
        // ':' splits host from port.
        val host = if (address.startsWith("[")) address.substringAfter('[').substringBefore(']') else address.substringBeforeLast(':')
        val port = address.substringAfterLast(':')
        // Throws IllegalArgumentException for a blank host or a port outside 1..65535, which
        // parseBatchConfig treats as a skipped line.
        require(host.isNotBlank() && port.toIntOrNull() in 1..65535)
        val secret = user?.let(::dec)
        val params = query.toMutableMap()
        if (https) { params["security"] = "tls"; params["sni"] = host }
        val base = ProfileItem(type, remarks = remarks.ifBlank { host }, server = host, serverPort = port)
        return when (type) {
            // The credentials split at the first ':', so a shadowsocks password or a SOCKS/HTTP
            // password may itself contain ':'.
            EConfigType.SHADOWSOCKS -> base.copy(method = secret?.substringBefore(':'), password = secret?.substringAfter(':'), params = params)
            EConfigType.SOCKS, EConfigType.HTTP -> base.copy(username = secret?.substringBefore(':'), password = secret?.substringAfter(':', ""), params = params)
            // Hysteria2's obfs-password, mport and hop-interval move out of params into their own
            // fields, so toLink does not write them twice.
            EConfigType.HYSTERIA2 -> base.copy(password = secret, obfsPassword = params.remove("obfs-password"),
                portHopping = params.remove("mport"), portHoppingInterval = params.remove("hop-interval"), params = params)
            else -> base.copy(password = secret, params = params)
        }.also { require(!it.password.isNullOrEmpty() || type == EConfigType.SOCKS || type == EConfigType.HTTP) }
    }

    /**
     * IPv6 servers are wrapped in brackets so that the ':' before the port stays unambiguous.
     */
    fun toLink(profile: ProfileItem): String {
        val type = profile.configType
        val host = profile.server.orEmpty().let { if (it.contains(':')) "[$it]" else it }
        val params = profile.params.toMutableMap()
        // vmess is written as base64 JSON with aid fixed at 0 and scy defaulting to auto;
        // vmessKeys maps params back to their JSON names.
        if (type == EConfigType.VMESS) return type.scheme + Base64.getEncoder().encodeToString(JsonObject().apply {
            addProperty("v", "2"); addProperty("ps", profile.remarks); addProperty("add", profile.server); addProperty("port", profile.serverPort)
            addProperty("id", profile.password); addProperty("aid", "0"); addProperty("scy", profile.method ?: "auto")
            vmessKeys.forEach { (json, param) -> params[param]?.let { addProperty(json, it) } }
        }.toString().toByteArray())
        val user = when (type) {
            // Shadowsocks always gets a base64 user part; SOCKS and HTTP get one only when there
            // is a username, and HTTP's is percent-encoded user:pass.
            EConfigType.SHADOWSOCKS -> b64("${profile.method}:${profile.password}")
            EConfigType.SOCKS -> profile.username?.let { b64("$it:${profile.password.orEmpty()}") }
            EConfigType.HTTP -> profile.username?.let { enc(it) + ":" + enc(profile.password.orEmpty()) }
            else -> enc(profile.password.orEmpty())
        }
        if (type == EConfigType.HYSTERIA2) {
            profile.obfsPassword?.let { params["obfs-password"] = it }
            profile.portHopping?.let { params["mport"] = it }
            profile.portHoppingInterval?.let { params["hop-interval"] = it }
        }
        val https = type == EConfigType.HTTP && params["security"] == "tls" && params["sni"] == profile.server
        if (https) { params.remove("security"); params.remove("sni") }
        val query = params.entries.joinToString("&") { enc(it.key) + "=" + enc(it.value) }
        // The '#' and remarks are always appended, even when the remarks are empty.
        return (if (https) "https://" else type.scheme) + (user?.let { "$it@" } ?: "") + host + ":" + profile.serverPort +
            (if (query.isEmpty()) "" else "?$query") + "#" + enc(profile.remarks)
    }

    /**
     * Pairs of (vmess JSON key, profile param name), used in both directions; for example JSON
     * net=ws becomes the param type=ws.
     */
    private val vmessKeys = listOf("net" to "type", "type" to "headerType", "host" to "host", "path" to "path",
        "tls" to "security", "sni" to "sni", "alpn" to "alpn", "fp" to "fp")

    private fun vmess(link: String): ProfileItem {
        val json = JsonParser.parseString(Utils.decode(link.removePrefix(EConfigType.VMESS.scheme))).asJsonObject
        // Missing, non-primitive or empty fields read as null, so an empty scy falls back to auto
        // and an empty ps falls back to the server.
        fun text(key: String) = json.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotEmpty() }
        // add, port and id are required; a missing one, or a port outside 1..65535, throws.
        val server = requireNotNull(text("add")); val port = requireNotNull(text("port")); require(port.toIntOrNull() in 1..65535)
        return ProfileItem(EConfigType.VMESS, remarks = text("ps") ?: server, server = server, serverPort = port,
            password = requireNotNull(text("id")), method = text("scy") ?: "auto",
            params = vmessKeys.mapNotNull { (key, param) -> text(key)?.let { param to it } }.toMap())
    }

    /**
     * Keys are stored under their lowercased section header plus the lowercased key, so 'Endpoint
     * = h:9000' under [Peer] becomes '[peer].endpoint' = 'h:9000'.
     */
    private fun wireGuardText(text: String): ProfileItem {
        var section = ""
        val values = mutableMapOf<String, String>()
        // Blank lines and '#' lines are skipped; a repeated key, for example from several [Peer]
        // sections, keeps the last value.
        text.lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            if (line.startsWith("[")) section = line.lowercase() else if (line.contains('=')) {
                values["$section.${line.substringBefore('=').trim().lowercase()}"] = line.substringAfter('=').trim()
            }
        }
        // The endpoint, the peer public key and the interface private key are required, and the
        // endpoint's port must be in 1..65535.
        val endpoint = requireNotNull(values["[peer].endpoint"])
        val host = if (endpoint.startsWith("[")) endpoint.substringAfter('[').substringBefore(']') else endpoint.substringBeforeLast(':')
        val port = endpoint.substringAfterLast(':'); require(port.toIntOrNull() in 1..65535)
        // Spaces are removed from the address list so that outbound can split it on ','.
        val params = listOfNotNull(
            values["[peer].publickey"]?.let { "publickey" to it }, values["[interface].address"]?.let { "address" to it.replace(" ", "") },
            values["[interface].mtu"]?.let { "mtu" to it }, values["[peer].presharedkey"]?.let { "presharedkey" to it },
        ).toMap()
        require("publickey" in params)
        // The interface private key is kept in password, and both remarks and server are the
        // endpoint host.
        return ProfileItem(EConfigType.WIREGUARD, remarks = host, server = host, serverPort = port,
            password = requireNotNull(values["[interface].privatekey"]), params = params)
    }

    /** The core's outbound for a link profile, tagged "proxy". */
    internal fun outbound(profile: ProfileItem): JsonObject {
        // A missing or non-numeric port is written as 0.
        val port = profile.serverPort?.toIntOrNull() ?: 0
        val p = profile.params
        val settings = JsonObject()
        // Builds the one-entry server array shared by the vnext and servers shapes: address and
        // port, plus whatever the block adds.
        fun server(block: JsonObject.() -> Unit) = JsonArray().apply { add(JsonObject().apply { addProperty("address", profile.server); addProperty("port", port); block() }) }
        val protocol = when (profile.configType) {
            EConfigType.VLESS, EConfigType.VMESS -> {
                settings.add("vnext", server { add("users", JsonArray().apply { add(JsonObject().apply {
                    addProperty("id", profile.password)
                    // VLESS defaults encryption to none and adds flow only when the link had one;
                    // vmess always gets alterId 0 and takes security from method, default auto.
                    if (profile.configType == EConfigType.VLESS) { addProperty("encryption", p["encryption"] ?: "none"); p["flow"]?.let { addProperty("flow", it) } }
                    else { addProperty("alterId", 0); addProperty("security", profile.method ?: "auto") }
                }) }) })
                // The protocol name is the enum name in lower case, so VLESS becomes vless.
                profile.configType.name.lowercase()
            }
            EConfigType.TROJAN, EConfigType.HYSTERIA2 -> { settings.add("servers", server { addProperty("password", profile.password) }); profile.configType.name.lowercase() }
            EConfigType.SHADOWSOCKS -> { settings.add("servers", server { addProperty("method", profile.method); addProperty("password", profile.password) }); "shadowsocks" }
            EConfigType.SOCKS, EConfigType.HTTP -> {
                // Credentials are added only when a username exists; a missing password becomes an
                // empty pass.
                settings.add("servers", server { profile.username?.let { u -> add("users", JsonArray().apply { add(JsonObject().apply { addProperty("user", u); addProperty("pass", profile.password.orEmpty()) }) }) } })
                profile.configType.name.lowercase()
            }
            EConfigType.WIREGUARD -> {
                settings.addProperty("secretKey", profile.password)
                settings.add("address", JsonArray().apply { (p["address"] ?: "172.16.0.2/32").split(',').forEach { add(it) } })
                settings.add("peers", JsonArray().apply { add(JsonObject().apply {
                    addProperty("publicKey", p["publickey"]); p["presharedkey"]?.let { addProperty("preSharedKey", it) }
                    // An IPv6 server is bracketed in the endpoint, so '::1' with port 443 becomes
                    // '[::1]:443'.
                    addProperty("endpoint", (if (profile.server.orEmpty().contains(':')) "[${profile.server}]" else profile.server) + ":" + port)
                }) })
                // mtu is written only when it parses as an integer.
                p["mtu"]?.toIntOrNull()?.let { settings.addProperty("mtu", it) }
                "wireguard"
            }
            // CUSTOM profiles have no outbound here and throw IllegalStateException; they are
            // served as their stored raw JSON instead.
            EConfigType.CUSTOM -> error("custom")
        }
        val stream = JsonObject().apply {
            val network = p["type"] ?: "tcp"
            addProperty("network", network)
            // A security of none or blank counts as unset, and unset means tls for trojan and
            // hysteria2 and none for every other kind.
            val security = p["security"]?.takeIf { it != "none" && it.isNotBlank() } ?: if (profile.configType in setOf(EConfigType.TROJAN, EConfigType.HYSTERIA2)) "tls" else "none"
            addProperty("security", security)
            // reality and tls share one settings block; serverName falls back to the server, and
            // alpn 'h2,http/1.1' becomes a two-item array.
            if (security != "none") add(if (security == "reality") "realitySettings" else "tlsSettings", JsonObject().apply {
                addProperty("serverName", p["sni"] ?: profile.server)
                p["fp"]?.let { addProperty("fingerprint", it) }; p["pbk"]?.let { addProperty("publicKey", it) }; p["sid"]?.let { addProperty("shortId", it) }
                p["alpn"]?.let { a -> add("alpn", JsonArray().apply { a.split(',').forEach { add(it) } }) }
                // Either insecure=1 or allowInsecure=1 turns on allowInsecure; any other value
                // leaves it out.
                if (p["insecure"] == "1" || p["allowInsecure"] == "1") addProperty("allowInsecure", true)
            })
            // Only ws, httpupgrade and grpc get transport settings; ws and httpupgrade default the
            // path to '/', and grpc takes serviceName or else path.
            when (network) {
                "ws", "httpupgrade" -> add("${network}Settings", JsonObject().apply { addProperty("path", p["path"] ?: "/"); p["host"]?.let { addProperty("host", it) } })
                "grpc" -> add("grpcSettings", JsonObject().apply { addProperty("serviceName", p["serviceName"] ?: p["path"].orEmpty()) })
            }
            if (profile.configType == EConfigType.HYSTERIA2) profile.obfsPassword?.let { addProperty("obfsPassword", it) }
        }
        return JsonObject().apply {
            addProperty("tag", "proxy"); addProperty("protocol", protocol); add("settings", settings)
            // WireGuard gets no streamSettings, so its stream object is built and then dropped.
            if (profile.configType != EConfigType.WIREGUARD) add("streamSettings", stream)
        }
    }
}
