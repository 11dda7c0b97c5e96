/*
 * Fetches an order's delivery config by racing HTTP attempts across several origins, paths and
 * routes, then checks the JSON reply and turns it into a Delivery. fetch builds the ordinary
 * attempts, plus attempts against fixed addresses when a bootstrap opener is given, and runs them
 * on a two-thread pool. It takes the first success from a completion service, within one 16-second
 * deadline. The attempts share a map of open connections and a closing flag, so that a winner, a
 * final error or a timeout can shut down the rest. decode turns each status and body into a
 * Delivery or a NetBanControlException, and the exception's code tells fetch whether to stop or
 * keep waiting.
 */
package com.belvetec.ang.netban

import com.google.gson.JsonParser
import java.io.Closeable
import java.net.HttpURLConnection
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object NetBanDeliveryClient {
    /**
     * Closing happens only once, through compareAndSet, so both the per-attempt finally and
     * fetch's final sweep can call close. cleanup runs even if disconnect throws.
     */
    class Channel(val connection: HttpURLConnection, private val cleanup: () -> Unit = {}) : Closeable {
        private val closed = AtomicBoolean(false)
        override fun close() {
            if (closed.compareAndSet(false, true)) {
                try { connection.disconnect() } finally { cleanup() }
            }
        }
    }

    data class Delivery(val orderId: String, val config: String, val expires: Long)

    data class Attempt(val url: String, val direct: Boolean, val bootstrapIp: String? = null)

    /**
     * These codes are final: decode keeps them from a non-2xx body, and fetch ends the race on
     * them instead of waiting for other attempts.
     */
    private val authoritative = setOf("unauthorized", "order_not_found", "subscription_unavailable")

    /**
     * The body is parsed before the status is checked, so an unparseable body gives
     * delivery_fetch_failed whatever the status.
     */
    fun decode(status: Int, text: String, id: String, now: Long = System.currentTimeMillis()): Delivery {
        val root = try { JsonParser.parseString(text).asJsonObject } catch (_: Exception) {
            throw NetBanControlException("delivery_fetch_failed", status)
        }
        if (status !in 200..299) {
            // A missing or other error code, such as "rate_limited" with status 429, becomes
            // delivery_fetch_failed with the status kept.
            val code = runCatching { root.get("error")?.asString }.getOrNull()
                ?.takeIf { it in authoritative } ?: "delivery_fetch_failed"
            throw NetBanControlException(code, status)
        }
        return try {
            // Accepts both a wrapped {"delivery": {...}} reply and a bare object.
            val delivery = if (root.has("delivery")) root.getAsJsonObject("delivery") else root
            val orderId = delivery["orderId"].asString
            // A config that is not a string becomes empty and then fails below as
            // delivery_invalid.
            val config = delivery["config"].takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString.orEmpty()
            val expires = delivery["expires"].asLong
            if (orderId != id || config.isBlank() || config.length > 100_000) throw NetBanControlException("delivery_invalid", status)
            // An expired delivery is reported as subscription_unavailable with status 404 whatever
            // the real status, so fetch treats it as final.
            if (expires <= now) throw NetBanControlException("subscription_unavailable", 404)
            Delivery(orderId, config, expires)
        } catch (exception: NetBanControlException) { throw exception } catch (_: Exception) {
            throw NetBanControlException("delivery_fetch_failed", status)
        }
    }

    fun fetch(
        id: String,
        viaProxy: Boolean,
        open: (String, Boolean) -> HttpURLConnection,
        authorize: (HttpURLConnection) -> Unit,
        bootstrap: ((String, String) -> Channel)? = null,
    ): Delivery {
        // Only 36-character ids of lowercase hex and hyphens pass; any other id throws
        // IllegalArgumentException before a connection is opened.
        require(id.matches(Regex("[a-f0-9-]{36}")))
        val paths = listOf(
            "api/orders/$id?delivery=1",
            "api/orders/$id/config",
        )
        // Through a proxy, each URL is tried first with direct=false and then with direct=true.
        val routes = if (viaProxy) listOf(false, true) else listOf(true)
        val origins = listOf(
            "https://primary.example/",
            "https://mirror-one.example/",
            "https://mirror-two.example/",
        )
        // Order is origin by origin, then path by path: 3 origins × 2 paths × 2 routes gives 12
        // attempts through a proxy, and 6 without one.
        val ordinary = origins.flatMap { base ->
            paths.flatMap { path -> routes.map { direct -> Attempt("$base$path", direct) } }
        }
        // Each host and address pair gives one attempt, marked direct, on the first path only.
        val resilient = if (bootstrap == null) emptyList() else
            NetBanDirectDelivery.addresses.flatMap { (host, addresses) ->
                addresses.map { address -> Attempt("https://$host/${paths.first()}", true, address) }
            }
        // Run the first ordinary attempt alongside the first direct address before the rest.
        val attempts = if (resilient.isEmpty()) ordinary else
            listOf(ordinary.first(), resilient.first()) + resilient.drop(1) + ordinary.drop(1)
        val opened = ConcurrentHashMap<HttpURLConnection, Channel>()
        val closing = AtomicBoolean(false)
        // Two threads means at most two attempts run at once; the rest wait in list order.
        val executor = Executors.newFixedThreadPool(2) { runnable ->
            Thread(runnable, "NetBan-delivery").apply { isDaemon = true }
        }
        val completion = ExecutorCompletionService<Delivery>(executor)
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(16)
        val futures = attempts.map { attempt ->
            completion.submit(Callable {
                val channel = attempt.bootstrapIp?.let { bootstrap!!.invoke(attempt.url, it) }
                    ?: Channel(open(attempt.url, attempt.direct))
                val connection = channel.connection
                // Registered so fetch's finally can close connections that are still in flight
                // when the race ends.
                opened[connection] = channel
                try {
                    // Checked after opening, so an attempt that starts after the race is decided
                    // sends no request.
                    if (closing.get() || Thread.currentThread().isInterrupted) throw CancellationException()
                    authorize(connection)
                    val response = NetBanControlWire.exchange(connection, "GET", null, "application/json", false, 6500, 3500)
                    decode(response.status, response.text, id).also {
                        if (attempt.bootstrapIp != null) NetBanLog.add("delivery_direct_ok")
                    }
                } catch (exception: Exception) {
                    // Failed direct-address attempts are logged with their status, or 0 for other
                    // exceptions, unless the failure came from the race shutting down.
                    if (attempt.bootstrapIp != null && !closing.get() && exception !is CancellationException) {
                        NetBanLog.add(
                            "delivery_direct_failed",
                            (exception as? NetBanControlException)?.status?.toLong() ?: 0,
                        )
                    }
                    throw exception
                } finally {
                    opened.remove(connection)
                    channel.close()
                }
            })
        }
        try {
            var failure: NetBanControlException? = null
            // There is one poll per attempt at most. The first successful future returns at once,
            // and the finally cancels the rest.
            repeat(attempts.size) {
                val remaining = deadline - System.nanoTime()
                if (remaining <= 0) throw failure ?: NetBanControlException("delivery_fetch_failed", 0)
                val future = completion.poll(remaining, TimeUnit.NANOSECONDS)
                    ?: throw failure ?: NetBanControlException("delivery_fetch_failed", 0)
                try { return future.get() } catch (exception: ExecutionException) {
                    val detected = exception.cause
                    if (detected is NetBanControlException && detected.code in authoritative) throw detected
                    // A later control exception replaces an earlier one; a failure of another type
                    // keeps the earlier one.
                    failure = if (detected is NetBanControlException) detected
                    else failure ?: NetBanControlException("delivery_fetch_failed", 0)
                }
            }
            throw failure ?: NetBanControlException("delivery_fetch_failed", 0)
        } catch (exception: InterruptedException) {
            Thread.currentThread().interrupt()
            throw CancellationException()
        } finally {
            // Set before cancelling, so attempts still running skip their request and their
            // logging. The open channels are then closed to unblock their I/O.
            closing.set(true)
            futures.forEach { it.cancel(true) }
            opened.values.forEach { channel -> runCatching { channel.close() } }
            executor.shutdownNow()
        }
    }
}
