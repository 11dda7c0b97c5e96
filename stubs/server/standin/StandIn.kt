/*
 * Stand-in for every server the app names (its control API and mirrors, delivery hosts, support,
 * updates, free feeds, the trace and generate_204 checks, the DNS-leak service), which can't be had
 * here. One HTTPS server on loopback port 443 answers them all by Host, with a certificate for those
 * names (stubs/server.p12); stubs/hosts and stubs/truststore.p12 point the JVM at it. The DNS-leak
 * service's UDP side listens on loopback port 53. Orders, conversations and events are kept in
 * memory. Billing answers unpaid: nothing here marks an order paid. The start fills the content
 * (free feed, managed free list, subscriptions, notices, ads, update) from a file (load); the tests
 * set the maps directly. Push config answers configured with made-up Firebase ids: Google's push
 * servers can't be had, so the app's push set-up ends "unavailable".
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

object StandIn {
    /** The exit address and country the trace check reports (a setting of the stand-in). */
    var exitIp = System.getProperty("standin.exitIp", "203.0.113.7")
    var exitCountry = System.getProperty("standin.exitCountry", "DE")
    val orders = ConcurrentHashMap<String, JSONObject>()
    /** Delivered configuration per order id, set by whoever delivers (the tests). */
    val deliveries = ConcurrentHashMap<String, String>()
    val diagnostics = CopyOnWriteArrayList<JSONObject>()
    val pushTokens = CopyOnWriteArrayList<JSONObject>()
    /** The free feed's links, served base64-encoded on the feed hosts. */
    val feed = CopyOnWriteArrayList<String>()
    /** Managed free servers: (name, config). */
    val managedFree = CopyOnWriteArrayList<Pair<String, String>>()
    /** Subscriptions served at /sub/<name>: links and the bytes used so far. */
    val subscriptions = ConcurrentHashMap<String, Pair<List<String>, Long>>()
    val notices = JSONArray()
    val ads = ConcurrentHashMap<String, Pair<String, ByteArray>>()
    val files = ConcurrentHashMap<String, ByteArray>()
    var updateManifest: JSONObject? = null
    val revisions = ConcurrentHashMap(mapOf("catalog" to 1L, "free" to 1L, "notices" to 1L, "release" to 1L))
    private val conversations = ConcurrentHashMap<String, JSONObject>()
    private val dnsSeen = ConcurrentHashMap<String, MutableSet<String>>()
    private var started = false

    @Synchronized fun start() {
        if (started) return
        val store = KeyStore.getInstance("PKCS12")
        File(System.getProperty("standin.keystore", "stubs/server.p12")).inputStream().use { store.load(it, "changeit".toCharArray()) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, "changeit".toCharArray()) }
        val tls = SSLContext.getInstance("TLSv1.2", "SunJSSE").apply { init(keys.keyManagers, null, SecureRandom()) }
        HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 64).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            createContext("/") { exchange -> runCatching { handle(exchange) }.onFailure { runCatching { reply(exchange, 500, JSONObject().put("error", "server_error")) } } }
            start()
        }
        val udp = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 53))
        thread(isDaemon = true, name = "standin-dns") { dns(udp) }
        System.getProperty("standin.content").orEmpty().takeIf { it.isNotEmpty() }?.let { load(File(it)) }
        started = true
    }

    /**
     * Loads the start's content file (README "Start") into the maps above. Paths in it are relative
     * to the file; an update part's bytes and sha256, and the whole apk's, are taken from its files
     * unless given.
     */
    fun load(file: File) {
        val content = JSONObject(file.readText())
        fun bytes(path: String) = file.absoluteFile.parentFile.resolve(path).readBytes()
        fun objects(name: String) = content.optJSONArray(name)?.let { a -> (0 until a.length()).map(a::getJSONObject) }.orEmpty()
        content.optJSONArray("feed")?.let { a -> (0 until a.length()).forEach { feed += a.getString(it) } }
        objects("managedFree").forEach { managedFree += it.getString("name") to it.getString("config") }
        content.optJSONObject("subscriptions")?.let { subs -> subs.keys().forEach { name ->
            val sub = subs.getJSONObject(name); val links = sub.getJSONArray("links")
            subscriptions[name] = (0 until links.length()).map(links::getString) to sub.optLong("used")
        } }
        objects("notices").forEach { notices.put(it) }
        objects("ads").forEach { ads[it.getString("id")] = it.getString("mime") to bytes(it.getString("file")) }
        content.optJSONObject("update")?.let { update ->
            val apk = update.getJSONObject("apk"); val parts = apk.getJSONArray("parts"); var whole = ByteArray(0)
            (0 until parts.length()).map(parts::getJSONObject).forEach { part ->
                val data = bytes(part.remove("file").toString()).also { whole += it }
                files[part.getString("url")] = data
                if (!part.has("bytes")) part.put("bytes", data.size)
                if (!part.has("sha256")) part.put("sha256", sha256(data))
            }
            if (!apk.has("bytes")) apk.put("bytes", whole.size)
            if (!apk.has("sha256")) apk.put("sha256", sha256(whole))
            updateManifest = update
        }
    }

    /** Bumps a revision, as a change on the server does; the live channel reports it. */
    fun changed(name: String) { revisions.merge(name, 1L, Long::plus) }

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
    fun sha256(bytes: ByteArray) = hex(MessageDigest.getInstance("SHA-256").digest(bytes))

    private fun reply(exchange: HttpExchange, status: Int, body: Any, type: String = "application/json", headers: Map<String, String> = emptyMap()) {
        val bytes = if (body is ByteArray) body else body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", type)
        headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        exchange.sendResponseHeaders(status, if (bytes.isEmpty() || status == 204) -1 else bytes.size.toLong())
        exchange.responseBody.use { if (bytes.isNotEmpty() && status != 204) it.write(bytes) }
    }

    private fun error(exchange: HttpExchange, status: Int, code: String) = reply(exchange, status, JSONObject().put("error", code))

    private fun bootstrap() = JSONObject()
        .put("revisions", JSONObject(revisions as Map<*, *>))
        .put("ads", JSONObject().put("enabled", ads.isNotEmpty()).put("items", JSONArray(ads.map { (id, media) ->
            JSONObject().put("id", id).put("sha256", sha256(media.second)).put("bytes", media.second.size).put("mime", media.first)
        })))
        .put("free", JSONObject().put("managed", managedFree.isNotEmpty()).put("revision", revisions["free"]))
        .put("notices", notices)
        .put("social", JSONObject().put("telegram", "https://t.me/netban").put("instagram", "https://www.instagram.com/netban"))
        .put("plans", JSONArray().put(JSONObject().put("id", "month").put("price", 100000)))

    private fun handle(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty()
        val method = exchange.requestMethod
        val body = exchange.requestBody.use { it.readBytes() }
        val json = runCatching { JSONObject(String(body)) }.getOrDefault(JSONObject())
        val token = exchange.requestHeaders.getFirst("Authorization").orEmpty()
        when {
            host == "www.cloudflare.com" && path == "/cdn-cgi/trace" -> reply(exchange, 200, "fl=1\nh=$host\nip=$exitIp\nloc=$exitCountry\n", "text/plain")
            path == "/generate_204" -> reply(exchange, 204, "")
            host == "bash.ws" && path == "/id" -> reply(exchange, 200, hex(ByteArray(8).also(SecureRandom()::nextBytes)), "text/plain")
            host == "bash.ws" && path.startsWith("/dnsleak/test/") -> reply(exchange, 200, JSONArray(dnsSeen[path.removePrefix("/dnsleak/test/")].orEmpty().map {
                JSONObject().put("ip", it).put("type", "dns").put("org", "Stand-in resolver").put("country_name", "Local")
            }))
            host.endsWith("feed.example") -> reply(exchange, 200, Base64.getEncoder().encodeToString(feed.joinToString("\n").toByteArray()), "text/plain")
            host == "api.updates.example" && path == "/downloads.json" -> updateManifest?.let { reply(exchange, 200, it) } ?: error(exchange, 404, "not_found")
            host == "api.updates.example" && path.startsWith("/files/") -> files[path.removePrefix("/")]?.let { reply(exchange, 200, it, "application/octet-stream") } ?: error(exchange, 404, "not_found")
            path.startsWith("/sub/") -> subscriptions[path.removePrefix("/sub/")]?.let { (links, used) ->
                reply(exchange, 200, Base64.getEncoder().encodeToString(links.joinToString("\n").toByteArray()), "text/plain",
                    mapOf("subscription-userinfo" to "upload=0; download=$used; total=10737418240; expire=4102444800", "profile-web-page-url" to "https://api.service.example/portal"))
            } ?: error(exchange, 404, "not_found")
            path.startsWith("/api/control/banner-media/") -> ads[path.split('/')[4]]?.let { reply(exchange, 200, it.second, it.first) } ?: error(exchange, 404, "not_found")
            path == "/api/control/bootstrap" -> reply(exchange, 200, bootstrap(), headers = mapOf("Age" to "0"))
            path == "/api/control/account" -> reply(exchange, 200, JSONObject().put("orders", JSONArray(orders.values.filter { it.optString("owner") == token }))
                .put("deleted", JSONArray()).put("messages", JSONArray()).put("wallet", JSONObject().put("balance", 0)))
            path == "/api/control/events" -> reply(exchange, 200, JSONObject().put("cursor", JSONObject(revisions as Map<*, *>))
                .put("changed", JSONArray(revisions.keys.filter { key -> !query.contains("%22$key%22%3A${revisions[key]}") })).put("pollAfterMs", 5000))
            path == "/api/control/diagnostics" -> { (0 until json.getJSONArray("events").length()).forEach { diagnostics += json.getJSONArray("events").getJSONObject(it) }; reply(exchange, 200, JSONObject().put("ok", true)) }
            path == "/api/control/push-token" -> { pushTokens += json; reply(exchange, 200, JSONObject().put("ok", true)) }
            path == "/api/push/config" -> reply(exchange, 200, JSONObject().put("configured", true).put("config", JSONObject().put("packageName", "com.belvetec.ang")
                .put("appId", "1:100000000000:android:0123456789abcdef").put("projectId", "standin-push").put("senderId", "100000000000").put("apiKey", "AIzaStandInKeyForNoGoogleServer00000000")))
            path == "/api/control/assistant" -> assistant(exchange, json)
            path == "/api/free" -> reply(exchange, 200, JSONObject().put("managed", managedFree.isNotEmpty())
                .put("servers", JSONArray(managedFree.map { JSONObject().put("name", it.first).put("config", it.second) })))
            path == "/api/conversation" -> conversation(exchange, token, method, json)
            path.startsWith("/api/orders") -> orders(exchange, token, method, path.removePrefix("/api/orders").trim('/'), query, json, body)
            else -> error(exchange, 404, "not_found")
        }
    }

    /** A small rule: questions about connecting get an answer, anything else is handed to support. */
    private fun assistant(exchange: HttpExchange, request: JSONObject) {
        val question = request.optString("question").lowercase()
        val known = listOf("connect", "اتصال").any { it in question }
        reply(exchange, 200, JSONObject().put("generated", known).put("handoff", !known).put("answer",
            if (known) "Select a server, then press connect." else "Your question was passed to support."))
    }

    private fun conversation(exchange: HttpExchange, token: String, method: String, request: JSONObject) {
        val state = conversations.getOrPut(token) { JSONObject().put("generation", 0).put("messages", JSONArray()).put("status", "open").put("ticket", UUID.randomUUID().toString().take(8)) }
        synchronized(state) {
            if (method == "POST") {
                if (request.optString("action") == "profile") state.put("profile", request.getJSONObject("profile"))
                else {
                    if (!state.has("profile")) return error(exchange, 409, "support_profile_required")
                    val messages = state.getJSONArray("messages")
                    if ((0 until messages.length()).none { messages.getJSONObject(it).optString("id") == request.getString("id") })
                        messages.put(JSONObject().put("id", request.getString("id")).put("text", request.getString("text")).put("role", "user").put("at", System.currentTimeMillis()))
                }
            }
            reply(exchange, 200, state)
        }
    }

    private fun orders(exchange: HttpExchange, token: String, method: String, rest: String, query: String, request: JSONObject, raw: ByteArray) {
        val parts = rest.split('/').filter { it.isNotEmpty() }
        if (parts.isEmpty() && method == "POST") {
            val id = UUID.randomUUID().toString()
            val now = System.currentTimeMillis()
            val order = JSONObject().put("id", id).put("owner", token).put("number", 100000 + orders.size).put("status", "pending")
                .put("plan", request.optString("plan")).put("titleFa", "اشتراک").put("titleEn", "Subscription").put("created", now).put("updated", now)
            orders[id] = order
            return reply(exchange, 200, JSONObject().put("order", view(order)))
        }
        val order = parts.firstOrNull()?.let { orders[it] }?.takeIf { it.optString("owner") == token } ?: return error(exchange, 404, "order_not_found")
        val paid = order.optString("status") == "paid"
        synchronized(order) {
            when (parts.getOrNull(1)) {
                null, "config" -> if (method == "GET") {
                    val config = deliveries[order.getString("id")]
                    if (!paid || config == null || (parts.size == 1 && query != "delivery=1")) return error(exchange, 404, "subscription_unavailable")
                    return reply(exchange, 200, JSONObject().put("delivery", JSONObject().put("orderId", order.getString("id")).put("config", config)
                        .put("expires", System.currentTimeMillis() + 30L * 86_400_000)))
                }
                "pay" -> if (paid || order.optString("status") == "cancelled") return error(exchange, 409, "payment_disabled") else
                    order.put("paymentUrl", "https://payment.zarinpal.com/pg/StartPay/A" + order.getString("id").replace("-", "").take(35)).put("paymentCheck", "not_started")
                "verify" -> order.put("paymentCheck", if (paid) "paid" else if (order.has("paymentUrl")) "pending" else "not_started")
                "transfer" -> order.put("transferReference", request.optString("reference"))
                "cancel" -> if (paid) return error(exchange, 409, "payment_disabled") else order.put("status", "cancelled")
                "receipt" -> order.put("receipt", sha256(raw)).put("receiptBytes", raw.size)
                "usage" -> order.put("usage", JSONObject().put("used", order.optLong("used")).put("total", 10_737_418_240L).put("reportedAt", System.currentTimeMillis()))
                else -> return error(exchange, 404, "not_found")
            }
            order.put("updated", System.currentTimeMillis())
        }
        reply(exchange, 200, JSONObject().put("order", view(order)))
    }

    private fun view(order: JSONObject) = JSONObject(order.toString()).apply { remove("owner"); put("delivered", optString("status") == "paid" && deliveries.containsKey(getString("id"))) }

    /** Answers every query with 127.0.0.1 and records which resolver asked for each test id. */
    private fun dns(udp: DatagramSocket) {
        val buffer = ByteArray(4096)
        while (!udp.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            runCatching { udp.receive(packet) }.onFailure { return }
            val query = buffer.copyOf(packet.length)
            if (query.size < 17) continue
            val labels = mutableListOf<String>(); var i = 12
            while (i < query.size && query[i].toInt() != 0) { val n = query[i].toInt(); labels += String(query, i + 1, n); i += n + 1 }
            val end = i + 5
            if (end > query.size) continue
            val name = labels.joinToString(".")
            if (name.endsWith(".bash.ws") && labels.size >= 3) dnsSeen.getOrPut(labels[labels.size - 3]) { ConcurrentHashMap.newKeySet() } += packet.address.hostAddress
            val type = query[i + 2].toInt()
            val answer = if (type == 1) byteArrayOf(0xc0.toByte(), 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 127, 0, 0, 1) else ByteArray(0)
            val header = query.copyOf(12).also { it[2] = (0x81).toByte(); it[3] = 0x80.toByte(); it[7] = if (type == 1) 1 else 0 }
            val response = header + query.copyOfRange(12, end) + answer
            runCatching { udp.send(DatagramPacket(response, response.size, packet.socketAddress)) }
        }
    }
}
