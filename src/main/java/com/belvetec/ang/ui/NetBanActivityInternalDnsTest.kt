/*
 * Runs a DNS probe test: it obtains an id, sends probes through internalDnsProbe, then polls
 * internalDnsResult four times and stores the outcome under security "dns" before calling
 * publish(). Results are dropped if the run stopped, the generation changed or the stored DNS
 * state token no longer matches. Cancellation exits silently, while any other exception records an
 * error entry.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.netban.NetBanDnsProbe
import com.belvetec.ang.netban.NetBanDnsState
import com.belvetec.ang.netban.NetBanLog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun NetBanActivity.internalDnsTest(active: JSONObject, token: Long, activeToken: String, mode: String) = coroutineScope<Unit> {
    try {
        val id = withContext(Dispatchers.IO) { internalDnsId() }
        // A failed check throws IllegalStateException, which the generic catch turns into an error
        // entry.
        check(id.matches(Regex("[a-f0-9]{16}")))
        NetBanLog.add("dns_started")
        val resolvers = active.optJSONArray("resolvers") ?: JSONArray()
        val probe = withContext(Dispatchers.IO) { internalDnsProbe(id, mode, active, resolvers, this@coroutineScope) }
        ensureActive()
        var records = JSONArray()
        // Poll the observed resolvers, keeping the latest non-empty set of valid DNS entries.
        repeat(4) {
            // Four polls of 2500 ms each mean results are recorded no sooner than 10 seconds after
            // probing.
            delay(2500)
            val response = withContext(Dispatchers.IO) { internalDnsResult(id) }
            val latest = JSONArray()
            val seen = LinkedHashSet<String>()
            for (index in 0 until response.length()) {
                val item = response.optJSONObject(index) ?: continue
                val ip = item.optString("ip")
                // Entries that are not of type dns, repeat an IP, or make literalAddress throw are
                // skipped.
                if (item.optString("type") != "dns" || ip in seen || runCatching { NetBanDnsProbe.literalAddress(ip) }.isFailure) {
                    continue
                }
                seen += ip
                latest.put(
                    JSONObject()
                        .put("ip", ip)
                        .put("provider", item.optString("org").take(100))
                        .put("country", item.optString("country_name").take(80))
                )
            }
            // An empty poll keeps the records from an earlier poll instead of clearing them.
            if (latest.length() > 0) {
                records = latest
            }
        }
        // A newer run bumps generation or replaces the stored token, so an older run must not
        // overwrite its state.
        if (!running || token != generation || NetBanDnsState.read()?.optString("token") != activeToken) return@coroutineScope
        security.put(
            "dns",
            JSONObject()
                .put("checking", false)
                .put("completed", true)
                .put("mode", mode)
                .put("records", records)
                .put("sent", probe.sent)
                .put("responses", probe.responses)
        )
        NetBanLog.add("dns_finished", records.length().toLong())
        publish()
    } catch (e: CancellationException) {
    } catch (e: Exception) {
        // Unlike the success path, this branch does not compare the stored DNS state token.
        if (!running || token != generation) return@coroutineScope
        security.put(
            "dns",
            JSONObject()
                .put("checking", false)
                .put("error", true)
                .put("mode", mode)
        )
        publish()
    }
}
