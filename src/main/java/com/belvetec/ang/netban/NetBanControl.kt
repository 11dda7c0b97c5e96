/*
 * Keeps a local cache of server state in private SharedPreferences: bootstrap, orders, wallet,
 * messages, deleted order ids, delivery configs and the last sync time. synchronize pulls public
 * and account data under a mutex shared by all instances and writes the results under a shared
 * lock. The order methods post to the server and merge each returned order into the cache through
 * saveOrder and mergeOrders. startLive runs a polling loop that tracks the connected flag and
 * reports changed names, while stopLive invalidates it through an epoch counter. Every call goes
 * through request, which can fall back to a public mirror, and ordinaryRequest, which tries the
 * proxied route before the direct one.
 */
package com.belvetec.ang.netban

import android.content.Context
import android.os.SystemClock
import com.belvetec.ang.handler.NetBanPreferences
import com.belvetec.ang.handler.SettingsManager
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class NetBanControl(context: Context) {
    internal val app = context.applicationContext
    internal val prefs = app.getSharedPreferences("netban-control-private", Context.MODE_PRIVATE)
    private val identity = NetBanSupport(app)
    @Volatile
    var connected = false
        private set
    @Volatile
    private var liveConnection: HttpURLConnection? = null
    /**
     * stopLive increments this, and live requests carrying an older value abort with
     * CancellationException before or after their network attempt.
     */
    @Volatile
    private var liveEpoch = 0L
    private var liveJob: Job? = null
    /**
     * Revision key taken from the latest live cursor and sent as the v parameter of the bootstrap
     * URL.
     */
    @Volatile
    private var publicVersion = ""

    /**
     * Stored JSON that fails to parse becomes an empty object or array, so a corrupt cache still
     * yields a snapshot.
     */
    fun snapshot(): JSONObject {
        val boot = try { JSONObject(prefs.getString("bootstrap", "{}") ?: "{}") } catch (_: Exception) { JSONObject() }
        return NetBanAds.decorate(app, boot).put("orders", orders()).put("wallet", try { JSONObject(prefs.getString("wallet", "{}") ?: "{}") } catch (_: Exception) { JSONObject() }).put("live", connected).put("lastSync", prefs.getLong("synced", 0L))
    }
    fun rawBootstrap() = try { JSONObject(prefs.getString("bootstrap", "{}") ?: "{}") } catch (_: Exception) { JSONObject() }
    fun orders() = try { JSONArray(prefs.getString("orders", "[]") ?: "[]") } catch (_: Exception) { JSONArray() }

    fun diagnostics(events: JSONArray) { request("api/control/diagnostics", "POST", JSONObject().put("events", events)) }
    fun assistant(data: JSONObject): JSONObject { return request("api/control/assistant", "POST", data) }

    /**
     * True only when the snapshot has a free object whose managed field is true; a missing object
     * gives false.
     */
    fun managedFree(): Boolean = snapshot().optJSONObject("free")?.optBoolean("managed") == true

    /**
     * Catalog or free scopes trigger the public bootstrap fetch, and personal triggers the account
     * fetch. A set of only unknown names fetches nothing but still updates the synced time.
     */
    suspend fun synchronize(scopes: Set<String> = setOf("catalog", "personal", "free")) = withContext(Dispatchers.IO) {
        syncMutex.withLock {
        if (scopes.isEmpty()) return@withLock
        val publicFresh = if (scopes.any { it == "catalog" || it == "free" })
            request("api/control/bootstrap?cache=1&v=${publicRevisionKey()}") else null
        // Committed at once, so the public data persists even if the account data later fails to
        // parse.
        if (publicFresh != null) synchronized(cacheLock) { prefs.edit().putString("bootstrap", publicFresh.toString()).commit() }
        // The account is optional only when fresh public data was obtained
        val personal = if (scopes.contains("personal")) try { request("api/control/account") } catch (e: Exception) { if (publicFresh == null) throw e else null } else null
        synchronized(cacheLock) {
            val edit = prefs.edit()
            if (publicFresh != null) edit.putString("bootstrap", publicFresh.toString())
            if (personal != null) {
                val incoming = personal.getJSONArray("orders")
                val deleted = personal.optJSONArray("deleted") ?: JSONArray()
                // The deleted ids are committed before mergeOrders runs, because mergeOrders reads
                // the set from prefs and must drop those orders.
                prefs.edit().putStringSet("deleted-orders", (prefs.getStringSet("deleted-orders", emptySet()) ?: emptySet()).toMutableSet().apply { for (index in 0 until deleted.length()) add(deleted.getJSONObject(index).getString("id")) }).commit()
                // orders and wallet are required fields: getJSONArray and getJSONObject throw if
                // either is absent, leaving only the earlier bootstrap commit in place.
                edit.putString("messages", (personal.optJSONArray("messages") ?: JSONArray()).toString()).putString("orders", mergeOrders(incoming).toString()).putString("wallet", personal.getJSONObject("wallet").toString())
            }
            edit.putLong("synced", System.currentTimeMillis()).commit()
            // Messages go to NetBanNotices only after the cache commit, while the lock is still
            // held.
            if (personal != null) NetBanNotices.acceptPrivate(app, personal.optJSONArray("messages") ?: JSONArray())
        }
        }
    }

    fun createOrder(data: JSONObject) = saveOrder(request("api/orders", "POST", data))
    fun orderAction(id: String, action: String, extra: JSONObject = JSONObject()): JSONObject {
        // The id must be exactly 36 characters of lowercase hex and hyphens, and the action must
        // be one of the four listed; otherwise require throws IllegalArgumentException.
        require(Regex("[a-f0-9-]{36}").matches(id) && action in setOf("pay", "verify", "transfer", "cancel"))
        return saveOrder(request("api/orders/$id/$action", "POST", extra))
    }
    fun receipt(id: String, bytes: ByteArray): JSONObject {
        // Accepts between 1 byte and 5 MiB (5,242,880 bytes), sent raw with PUT as image/jpeg.
        require(Regex("[a-f0-9-]{36}").matches(id) && bytes.size in 1..5 * 1024 * 1024)
        return saveOrder(request("api/orders/$id/receipt", "PUT", raw = bytes, type = "image/jpeg"))
    }

    fun configuration(id: String): String {
        require(Regex("[a-f0-9-]{36}").matches(id))
        // A cached delivery that fails to decode is ignored, and a fresh fetch follows.
        prefs.getString("delivery:$id", null)?.let {
            runCatching { NetBanDeliveryClient.decode(200, it, id) }.getOrNull()?.let { result -> return result.config }
        }
        val result = NetBanDeliveryClient.fetch(id, NetBanDnsState.read() != null, { url, direct -> connection(url, direct) }, identity::authorize, NetBanDirectDelivery::open)
        // Written with apply, so the config is returned before the cache write reaches disk.
        prefs.edit().putString("delivery:$id", JSONObject().put("orderId", result.orderId).put("config", result.config).put("expires", result.expires).toString()).apply()
        return result.config
    }
    fun refreshUsage(id: String): JSONObject {
        require(Regex("[a-f0-9-]{36}").matches(id))
        return saveOrder(request("api/orders/$id/usage", "POST", JSONObject()))
    }
    fun freeServers(): JSONObject = request("api/free")
    /**
     * Language is en when the English preference is set, otherwise fa.
     */
    fun registerPushToken(token: String) { request("api/control/push-token", "POST", JSONObject().put("token", token).put("language", if (NetBanPreferences.english()) "en" else "fa").put("enabled", true)) }
    fun unregisterPushToken() { request("api/control/push-token", "POST", JSONObject().put("enabled", false)) }

    /**
     * Starts from the cached orders minus deleted ids. An incoming order replaces a cached one
     * when its updated value is equal or newer, and a missing updated counts as 0. For example,
     * cached A updated 5 with incoming A updated 5 takes the incoming copy, while incoming A
     * updated 4 keeps the cached one.
     */
    internal fun mergeOrders(incoming: JSONArray): JSONArray {
        val deleted = prefs.getStringSet("deleted-orders", emptySet()) ?: emptySet()
        val current = orders()
        val map = linkedMapOf<String, JSONObject>()
        for (index in 0 until current.length()) current.getJSONObject(index).takeIf { it.getString("id") !in deleted }?.let { map[it.getString("id")] = it }
        for (index in 0 until incoming.length()) {
            val order = incoming.getJSONObject(index)
            val existing = map[order.getString("id")]
            if (order.getString("id") !in deleted && (existing == null || existing.optLong("updated") <= order.optLong("updated"))) map[order.getString("id")] = order
        }
        // Sorted newest created first, and only the first 100 are kept, so older orders drop out.
        return JSONArray(map.values.sortedByDescending { it.optLong("created") }.take(100))
    }

    /**
     * Runs under cacheLock so its read-merge-write cannot interleave with synchronize. An order in
     * the deleted set raises order_not_found 404 even after a successful server reply.
     */
    private fun saveOrder(result: JSONObject): JSONObject = synchronized(cacheLock) {
        val order = result.getJSONObject("order")
        if (result.optBoolean("processing")) order.put("paymentCheck", "processing")
        if ((prefs.getStringSet("deleted-orders", emptySet()) ?: emptySet()).contains(order.getString("id"))) throw NetBanControlException("order_not_found", 404)
        prefs.edit().putString("orders", mergeOrders(JSONArray().put(order)).toString()).commit()
        order
    }

    /**
     * The epoch is read after stopLive increments it, so only this loop's requests pass the epoch
     * check. A random start delay of 0–1500 ms comes first.
     */
    fun startLive(scope: CoroutineScope, changed: (Set<String>) -> Unit) {
        stopLive()
        val epoch = liveEpoch
        var lastSocketActivity = 0L
        liveJob = scope.launch { var cursor = rawBootstrap().optJSONObject("revisions") ?: JSONObject(); var failures = 0; delay(Random.nextLong(0, 1501L)); while (isActive) { try {
            val now = SystemClock.elapsedRealtime()
            // Asks for activity=1 on the first poll and then at most once every 60 s. For example,
            // with the last heartbeat at 100000, a poll at 150000 sends 0 and one at 160000 sends
            // 1.
            val heartbeat = lastSocketActivity == 0L || now - lastSocketActivity >= 60_000
            val update = withContext(Dispatchers.IO) { request("api/control/events?mode=snapshot&wait=0&activity=${if (heartbeat) "1" else "0"}&cursor=${URLEncoder.encode(cursor.toString(), "UTF-8")}", live = true, epoch = epoch) }
            // ensureActive stops a cancelled loop from setting connected back to true after its
            // request returns.
            ensureActive(); val wasConnected = connected; connected = true; failures = 0; if (heartbeat) lastSocketActivity = now
            // changed receives the server's names, or an empty set when the state moves from
            // disconnected to connected.
            cursor = update.getJSONObject("cursor"); publicVersion = publicRevisionKey(cursor); val names = update.optJSONArray("changed") ?: JSONArray(); val changedSet = (0 until names.length()).map { names.getString(it) }.toSet(); if (changedSet.isNotEmpty() || !wasConnected) changed(changedSet)
            // On failure, changed is called only when the loop was connected before. The failure
            // count and any server retry-after feed the next delay.
            delay(NetBanSyncPolicy.pollDelay(update.optLong("pollAfterMs", 15_000), Random.nextLong(0, 3001))) } catch (e: CancellationException) { throw e } catch (e: Exception) { val wasConnected = connected; connected = false; if (wasConnected) changed(emptySet()); failures++; val retryAfter = (e as? NetBanControlException)?.retryAfterMillis ?: 0L; delay(NetBanSyncPolicy.retryDelay(failures, retryAfter, Random.nextLong(0, 3001))) } } }
    }
    private fun publicRevisionKey(cursor: JSONObject? = null): String = if (cursor == null && publicVersion.isNotEmpty()) publicVersion else (cursor ?: rawBootstrap().optJSONObject("revisions") ?: JSONObject()).let { revisions -> listOf("catalog", "free", "notices", "release").joinToString(".") { revisions.optLong(it, 0).coerceAtLeast(0).toString() } }
    /**
     * The epoch is bumped first so an in-flight live request is rejected. Disconnecting the live
     * connection unblocks a request waiting on the network.
     */
    fun stopLive() { liveEpoch += 1; liveJob?.cancel(); liveJob = null; liveConnection?.disconnect(); liveConnection = null; connected = false }

    /**
     * The fallback paths are matched with the query string removed, so bootstrap with cache
     * parameters still qualifies.
     */
    private fun request(path: String, method: String = "GET", data: JSONObject? = null, raw: ByteArray? = null, type: String = "application/json", live: Boolean = false, epoch: Long = 0L, origin: String = "https://api.service.example/"): JSONObject =
        try { ordinaryRequest(path, method, data, raw, type, live, epoch, origin) } catch (e: CancellationException) { throw e } catch (e: Exception) {
            // Public reads fall back to the mirror unless the server gave a definite answer
            if (method != "GET" || path.substringBefore('?') !in setOf("api/free", "api/control/bootstrap", "api/control/account") || e is NetBanControlException && e.status in setOf(400, 401, 404, 429)) throw e
            NetBanPublicRead.fetch(path, identity::authorize)
        }

    private fun ordinaryRequest(path: String, method: String = "GET", data: JSONObject? = null, raw: ByteArray? = null, type: String = "application/json", live: Boolean = false, epoch: Long = 0L, origin: String = "https://api.service.example/"): JSONObject {
        // The path is appended to origin, so it must be relative and must not contain "..".
        require(!path.startsWith('/') && !path.contains(".."))
        var failure: Exception? = null
        // With an active DNS tunnel the proxied route is tried first, then the direct one
        for (direct in if (NetBanDnsState.read() != null) listOf(false, true) else listOf(true)) {
            if (live && epoch != liveEpoch) throw CancellationException()
            var opened: HttpURLConnection? = null
            try {
                val c = connection(origin + path, direct)
                opened = c
                // Registered so stopLive can disconnect it mid-request.
                if (live) liveConnection = c
                identity.authorize(c)
                val body = raw ?: data?.toString()?.toByteArray(Charsets.UTF_8)
                // The assistant path is given 55000 here, and every other path 25000.
                val reply = NetBanControlWire.exchange(c, method, body, type, live, if (path == "api/control/assistant") 55000 else 25000)
                if (reply.status !in 200..299) {
                    // The error code comes from the body's error field, or request_failed when the
                    // field is absent or the body is not JSON.
                    val error = runCatching { JSONObject(reply.text).optString("error", "request_failed") }.getOrDefault("request_failed")
                    throw NetBanControlException(error, reply.status, reply.retryAfterMillis)
                }
                val result = try {
                    JSONObject(reply.text).also { result ->
                        if (path.startsWith("api/control/bootstrap")) {
                            // Offset between the server clock (corrected by cache age) and the local clock
                            val serverDate = c.getHeaderFieldDate("Date", 0L)
                            // Age is clamped to 0–3600 s. For example, Date 1,000,000 ms with Age
                            // 10 gives 1,010,000; against a local clock of 1,012,000 the offset is
                            // -2000. Without a Date header the offset is 0.
                            val age = (c.getHeaderField("Age")?.toLongOrNull() ?: 0L).coerceIn(0L, 3600L)
                            result.optJSONObject("ads")?.put("clockOffsetMs", if (serverDate > 0L) serverDate + 1000L * age - System.currentTimeMillis() else 0L)
                        }
                    }
                } catch (_: Exception) { throw NetBanControlException("response_invalid", reply.status) }
                return result
            } catch (e: CancellationException) { throw e } catch (e: NetBanControlException) {
                // On the proxied route, only 408 and 5xx gateway statuses lead to a direct retry.
                // Every other status, or any failure on the direct route, is thrown.
                if (direct || e.status !in setOf(408, 500, 502, 503, 504)) throw e
                failure = e
            } catch (e: Exception) {
                // A network error after stopLive surfaces as cancellation rather than a failure.
                if (live && epoch != liveEpoch) throw CancellationException()
                failure = e
                if (direct) throw e
            } finally {
                // Cleared only if it is still this attempt's connection, since a newer loop may
                // already have registered its own.
                if (live && liveConnection == opened) liveConnection = null
                opened?.disconnect()
            }
        }
        throw failure ?: IllegalStateException()
    }

    companion object {
        /**
         * Shared by every instance, so separate NetBanControl objects do not interleave syncs or
         * cache writes on the same preferences file.
         */
        private val syncMutex = Mutex()
        private val cacheLock = Any()

        /**
         * Only HTTPS URLs are accepted. When not direct and DNS state exists, the connection goes
         * through the local SOCKS proxy, using the state's socksPort or the settings port;
         * otherwise no proxy is used.
         */
        fun connection(url: String, direct: Boolean = false): HttpURLConnection {
            require(url.startsWith("https://")); val dns = if (direct) null else NetBanDnsState.read()
            return URL(url).openConnection(dns?.let { Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", it.optInt("socksPort", SettingsManager.getSocksPort()))) } ?: Proxy.NO_PROXY) as HttpURLConnection
        }
    }
}
