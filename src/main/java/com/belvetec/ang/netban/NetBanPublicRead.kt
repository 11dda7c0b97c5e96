/*
 * Reads JSON from one of three public API paths by racing a GET to each host's first known address
 * on a two-thread daemon pool. The first 200 reply that parses is returned, failed attempts are
 * skipped, and ten seconds bound the wait. Open channels sit in a shared set so cleanup can close
 * any still in flight.
 */
package com.belvetec.ang.netban

import java.net.HttpURLConnection
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

object NetBanPublicRead {
    fun fetch(path: String, authorize: (HttpURLConnection) -> Unit = {}): JSONObject {
        // Only the part before '?' is checked, so query strings pass.
        require(path.substringBefore('?') in setOf("api/free", "api/control/bootstrap", "api/control/account"))
        val executor = Executors.newFixedThreadPool(2) { Thread(it, "NetBan-public-read").apply { isDaemon = true } }
        val completion = ExecutorCompletionService<JSONObject>(executor)
        val opened = ConcurrentHashMap.newKeySet<NetBanDeliveryClient.Channel>()
        val closing = AtomicBoolean(false)
        val addresses = NetBanDirectDelivery.addresses.flatMap { (host, addresses) -> addresses.take(1).map { host to it } }
        try {
            addresses.forEach { (host, ip) -> completion.submit(Callable {
                val channel = NetBanDirectDelivery.open("https://$host/$path", ip)
                opened += channel
                try {
                    // A task that connects after the race has ended stops before sending anything.
                    if (closing.get()) throw CancellationException()
                    authorize(channel.connection)
                    val response = NetBanControlWire.exchange(channel.connection, "GET", null, "application/json", false, 8000)
                    check(response.status == 200)
                    JSONObject(response.text)
                } finally { opened -= channel; channel.close() }
            }) }
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
            // The first successful reply wins; failed attempts are skipped until all are used up
            repeat(addresses.size) {
                // Waits only for the time left; if nothing finishes, TimeoutException escapes to
                // the caller.
                val task = completion.poll((deadline - System.nanoTime()).coerceAtLeast(0), TimeUnit.NANOSECONDS) ?: throw TimeoutException()
                try { return task.get() } catch (e: ExecutionException) { }
            }
            // Reached when every attempt failed.
            error("public_feed_unavailable")
        } finally { closing.set(true); opened.forEach { it.close() }; executor.shutdownNow() }
    }
}
