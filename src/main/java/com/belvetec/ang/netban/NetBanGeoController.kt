/*
 * Finds the country of the selected server's endpoint and keeps a result for display. ensure
 * builds a key from the server id, host and IP-family setting, and reuses a fresh result when one
 * exists. Otherwise it starts a background DNS lookup plus a geoip.dat lookup, keeps the result
 * only if the key has not changed since, and then calls changed. connected adds a live probe
 * result for the selected server, and snapshot returns a copy of whichever result applies, with a
 * localized country name.
 */
package com.belvetec.ang.netban

import android.content.Context
import android.os.SystemClock
import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.NetBanPreferences
import java.lang.ref.SoftReference
import java.net.InetAddress
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class NetBanGeoController(
    val context: Context,
    private val scope: CoroutineScope,
    private val changed: () -> Unit,
) {
    /**
     * Keyed by "host|family" without the server id, so servers that share an endpoint reuse one
     * lookup; at most 32 entries are kept.
     */
    private val cache = LinkedHashMap<String, JSONObject>()
    private var key = ""
    private var data = JSONObject()
    private var checked = 0L
    private var selectedId = ""
    private var job: Job? = null
    private var connection: JSONObject? = null
    var database: SoftReference<ByteArray?>? = null

    fun ensure(id: String) {
        // Switching servers drops any probe result that belonged to the previous one.
        if (selectedId != id) {
            selectedId = id
            clearConnection()
        }
        val profile = MmkvManager.decodeServerConfig(id)
        val host = (if (profile?.configType == EConfigType.CUSTOM) {
            NetBanGeo.customEndpoint(MmkvManager.decodeServerRaw(id).orEmpty())
        } else profile?.server).orEmpty().trim().removeSurrounding("[", "]")
        val family = MmkvManager.decodeSettingsBool("pref_prefer_ipv6", false)
        val destination = "$host|$family"
        val next = "$id|$destination"
        // Work is skipped when nothing changed and the current result is still fresh: a country
        // found 5 minutes ago is kept, while a pending or country-less result is retried after 30
        // seconds.
        if (next == key && SystemClock.elapsedRealtime() - checked < maxAge(data)) return
        key = next
        checked = SystemClock.elapsedRealtime()
        job?.cancel()
        // Cache hits under 10 minutes old (30 seconds without a country) are copied before
        // "serverId" is added, so the cached object stays shared across servers unchanged.
        cache[destination]?.takeIf { SystemClock.elapsedRealtime() - it.optLong("lookedUpAt") < maxAge(it) }?.let {
            data = JSONObject(it.toString()).put("serverId", id)
            return
        }
        // A blank host leaves nothing to resolve, so pending is false and no job is started.
        data = JSONObject().put("serverId", id).put("pending", host.isNotBlank()).put("country", "")
        if (host.isBlank()) return
        job = scope.launch {
            val result = withContext(Dispatchers.IO) {
                try {
                    // Duplicate addresses are dropped and at most 8 are kept; addressCount reports
                    // this capped count.
                    val addresses = InetAddress.getAllByName(host).distinctBy { it.hostAddress }.take(8)
                    val address = NetBanGeo.endpointAddress(addresses, family)
                    val output = JSONObject().put("serverId", id).put("host", host).put("pending", false).put("country", "")
                    if (address == null) return@withContext output.put("reason", "private")
                    // The database is read from assets once and held softly, so it is reloaded
                    // only after that memory is reclaimed.
                    val bytes = database?.get() ?: context.assets.open("geoip.dat").use { it.readBytesLimited(20 * 1024 * 1024) }.also { database = SoftReference(it) }
                    // The lookup stops as soon as the launching coroutine is cancelled.
                    val code = NetBanGeo.lookup(bytes, listOf(address.address)) { !this@launch.isActive }.firstOrNull()
                    output.put("ip", address.hostAddress).put("addressCount", addresses.size)
                    if (code != null) output.put("country", code) else output.put("reason", "unknown")
                } catch (e: Exception) {
                    // Any failure, including a DNS error, gives an empty country with reason
                    // "unknown" instead of throwing.
                    JSONObject().put("serverId", id).put("pending", false).put("country", "").put("reason", "unknown")
                }
            }
            // Throws if this job was cancelled during the IO work, so a superseded lookup never
            // publishes.
            ensureActive()
            if (key == next) {
                result.put("lookedUpAt", SystemClock.elapsedRealtime())
                data = result
                cache[destination] = JSONObject(result.toString())
                // Removes the earliest-inserted destinations; overwriting an existing key keeps
                // its original position.
                while (cache.size > 32) cache.remove(cache.keys.first())
                changed()
            }
        }
    }

    /**
     * Stores the probe only for the selected server. Returns true only when the stored value
     * actually changed, compared as serialized text.
     */
    fun connected(id: String, result: NetBanExitProbe.Result): Boolean {
        if (id != selectedId) return false
        val value = JSONObject().put("serverId", id).put("ip", result.ip)
            .put("country", result.country).put("pending", false).put("source", "connection")
        if (connection?.toString() == value.toString()) return false
        connection = value
        return true
    }

    fun clearConnection() { connection = null }

    /** How long a lookup result is reused: 10 minutes once it has a country, 30 seconds otherwise. */
    private fun maxAge(result: JSONObject) = if (result.optString("country").isNotBlank()) 600_000 else 30_000

    /**
     * Uses the probe result when it belongs to the selected server and always returns a new copy.
     * countryName is added in English or Persian; for example, "DE" gives "Germany" in English.
     */
    fun snapshot(): JSONObject =
        (connection?.takeIf { it.optString("serverId") == selectedId } ?: data).let { value ->
            JSONObject(value.toString()).also {
                val code = it.optString("country")
                if (code.isNotBlank()) it.put("countryName",
                    Locale("", code).getDisplayCountry(
                        Locale(if (NetBanPreferences.english()) "en" else "fa")))
            }
        }
}
