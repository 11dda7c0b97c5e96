/*
 * Keeps a running proxy service connected by watching physical networks and by probing traffic
 * through the local SOCKS port. Network callbacks are posted to the main looper, where the set of
 * non-VPN networks is updated and a debounced reconnect is scheduled that asks the service to
 * restart with message 5. Separately, an IO coroutine probes every 15 seconds and, after three
 * failed rounds in a row, selects a reachable server from the same subscription and restarts.
 * close() cancels the loop, pending posts and the network callback.
 */
package com.belvetec.ang.service

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.NetBanPreferences
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.handler.V2rayConfigManager
import com.belvetec.ang.netban.NetBanLog
import com.belvetec.ang.util.MessageUtil
import com.belvetec.ang.util.SpeedtestUtil
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NetBanNetworkRecovery(private val context: Context) {
    private val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Changed only inside handler.post blocks on the main looper, so the plain linked set is never
     * touched from two threads.
     */
    private val available = linkedSetOf<Network>()
    private val startedAt = SystemClock.elapsedRealtime()
    /**
     * Starting at construction time makes the first reconnect wait until five seconds have passed
     * since construction, but never less than two seconds.
     */
    private var lastRestart = startedAt
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Restarts the service (message 5) once a physical network is back
    private val reconnect = object : Runnable { override fun run() { if (closed || available.isEmpty()) return; if (MmkvManager.decodeSettingsBool(NetBanPreferences.RECONNECT, true) && MmkvManager.decodeSettingsBool(NetBanPreferences.WANTED, false) && V2RayServiceManager.v2rayPoint.isRunning) { lastRestart = SystemClock.elapsedRealtime(); NetBanLog.add("network_recovery"); MessageUtil.sendMsg2Service(context, MessageUtil.MSG_STATE_RESTART, "") } } }
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) { handler.post { if (!closed) { available += network; physicalAvailable = available.isNotEmpty(); schedule() } } }
        override fun onLost(network: Network) { handler.post { if (!closed) { available -= network; physicalAvailable = available.isNotEmpty(); schedule() } } }
    }
    @Volatile private var closed = false
    private var registered = false
    /**
     * Written on the main thread and read by the IO health loop, hence volatile.
     */
    @Volatile private var physicalAvailable = false

    init {
        NetBanLog.init(context)
        // Health check loop: after three failed probes, switch to the fastest reachable server of the same subscription
        scope.launch {
            var failures = 0
            while (isActive && !closed) {
                delay(15_000)
                // Any disabled condition resets the count, so the three failures must be
                // consecutive while every condition holds.
                if (!physicalAvailable || !MmkvManager.decodeSettingsBool(NetBanPreferences.FAILOVER, false) || !MmkvManager.decodeSettingsBool(NetBanPreferences.WANTED, false) || !V2RayServiceManager.v2rayPoint.isRunning || NetBanPreferences.recoveryActive()) { failures = 0; continue }
                // Captured before the slow probes and pings so a later change of selection can be
                // detected before switching.
                val selectedAtProbeStart = MmkvManager.getSelectServer().orEmpty()
                val healthy = listOf("https://www.gstatic.com/generate_204", "https://cp.cloudflare.com/generate_204").any { probe(it) }
                if (healthy) { failures = 0; continue }
                // The count resets once it reaches three, so another failover needs three new
                // failed rounds.
                failures++; NetBanLog.add("health_failed", failures.toLong()); if (failures < 3) continue; failures = 0
                val selectedConfig = MmkvManager.decodeServerConfig(selectedAtProbeStart) ?: continue
                NetBanLog.add("failover_start")
                // Servers without a positive recorded delay sort last via Long.MAX_VALUE. For
                // example, delays 120, 0 and 80 order as 80, 120, then the zero one. Only the
                // first five are pinged, and the first positive result wins.
                val candidates = MmkvManager.decodeServerList().filter { guid -> guid != selectedAtProbeStart && MmkvManager.decodeServerConfig(guid)?.subscriptionId == selectedConfig.subscriptionId }.sortedBy { guid -> MmkvManager.decodeServerAffiliationInfo(guid)?.testDelayMillis?.takeIf { it > 0 } ?: Long.MAX_VALUE }.take(5)
                var chosen: String? = null
                for (guid in candidates) {
                    ensureActive()
                    if (closed || !MmkvManager.decodeSettingsBool(NetBanPreferences.WANTED, false)) break
                    val config = V2rayConfigManager.getV2rayConfig(context, guid)
                    // A config whose build reports a bad status counts as unreachable.
                    val delay = if (config.status) SpeedtestUtil.realPing(config.content) else -1L
                    if (delay > 0) { MmkvManager.encodeServerTestDelayMillis(guid, delay); chosen = guid; break }
                }
                ensureActive()
                withContext(Dispatchers.Main) {
                    // Skip if the user changed the selection or stopped in the meantime
                    if (closed || !MmkvManager.decodeSettingsBool(NetBanPreferences.WANTED, false) || MmkvManager.getSelectServer() != selectedAtProbeStart || NetBanPreferences.recoveryActive()) return@withContext
                    // Even with no candidate the service is still restarted on the current server.
                    chosen?.let { MmkvManager.setSelectServer(it); NetBanLog.add("failover_ok") } ?: NetBanLog.add("failover_none")
                    MessageUtil.sendMsg2Service(context, MessageUtil.MSG_STATE_RESTART, "")
                }
                // Pauses a minute after any failover attempt before probing again, so the
                // restarted service is not judged immediately.
                delay(60_000)
            }
        }
        // NOT_VPN keeps the proxy's own tunnel from counting as a physical network. If
        // registration throws, only the health loop remains and close() skips unregistering.
        try { val request = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build(); manager.registerNetworkCallback(request, callback); registered = true } catch (e: Exception) { registered = false }
    }

    /**
     * Removing first merges bursts of available or lost events into one restart. Events in the
     * first 2.5 seconds are ignored. The delay is five seconds minus time since the last restart,
     * floored at two: 1 s after a restart it waits 4 s, 10 s after it waits 2 s.
     */
    private fun schedule() { handler.removeCallbacks(reconnect); if (closed || SystemClock.elapsedRealtime() - startedAt < 2500) return; handler.postDelayed(reconnect, maxOf(2_000L, 5_000L - (SystemClock.elapsedRealtime() - lastRestart))) }
    private fun probe(target: String): Boolean {
        var connection: HttpURLConnection? = null
        // Only an exact 204 counts as healthy. Redirects are not followed, so a redirecting
        // response reads as a failure, and any exception, including a 5 s timeout, returns false.
        return try { connection = URL(target).openConnection(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", SettingsManager.getSocksPort()))) as HttpURLConnection; connection.connectTimeout = 5_000; connection.readTimeout = 5_000; connection.instanceFollowRedirects = false; connection.useCaches = false; connection.responseCode == 204 } catch (e: Exception) { false } finally { connection?.disconnect() }
    }

    /**
     * Setting closed first makes any runnable already running on the looper skip its work.
     */
    fun close() { closed = true; scope.cancel(); handler.removeCallbacksAndMessages(null); if (registered) try { manager.unregisterNetworkCallback(callback) } catch (e: Exception) {}; available.clear() }
}
