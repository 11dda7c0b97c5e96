/*
 * Ties the user's connect and disconnect to the VPN service, and runs the core behind the
 * service's tunnel. startVService and stopVService record under NetBanPreferences.WANTED whether a
 * connection is wanted, then start or stop V2RayVpnService. The service calls startCoreLoop, which
 * builds the config, establishes the tunnel and starts the core on its descriptor. stopCoreLoop
 * undoes those steps. Both loop methods are synchronized on the object, and they broadcast
 * ACTION_UI when the core's running state changes.
 */
package com.belvetec.ang.service

import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.core.content.ContextCompat
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.NetBanPreferences
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.handler.V2rayConfigManager
import com.belvetec.ang.netban.NetBanDnsState
import com.belvetec.ang.netban.NetBanLog
import com.belvetec.ang.netban.NetBanTraffic
import com.belvetec.ang.util.MessageUtil
import libv2ray.Libv2ray
import org.json.JSONArray

/** Runs the core for the selected server inside the VPN service. */
object V2RayServiceManager {
    /**
     * One controller for the process; the screen reads its isRunning as the connection state.
     */
    val v2rayPoint = Libv2ray.newCoreController()
    /**
     * Byte counters for the current core run, reset at each start.
     */
    private val session = NetBanTraffic.Session()
    /**
     * Outbound tag whose stats count as traffic; set from the config at each start.
     */
    private var trafficTag = "proxy"
    private var recovery: NetBanNetworkRecovery? = null

    /** The user's connect: false when the VPN permission is still missing or no server is selected. */
    fun startVService(context: Context): Boolean {
        // VpnService.prepare returns an intent while permission is still needed, so non-null means
        // it is not yet granted.
        if (VpnService.prepare(context) != null || MmkvManager.getSelectServer().isNullOrBlank()) return false
        MmkvManager.encodeSettings(NetBanPreferences.WANTED, true)
        ContextCompat.startForegroundService(context, Intent(context, V2RayVpnService::class.java))
        return true
    }

    fun stopVService(context: Context) {
        MmkvManager.encodeSettings(NetBanPreferences.WANTED, false)
        context.stopService(Intent(context, V2RayVpnService::class.java))
    }

    /** Starts the core behind the established VPN interface; false (logged) on failure. */
    @Synchronized fun startCoreLoop(service: V2RayVpnService): Boolean {
        // Calls made while the core already runs return true and touch neither the tunnel nor the
        // config.
        if (v2rayPoint.isRunning) return true
        val guid = MmkvManager.getSelectServer().orEmpty()
        NetBanLog.add("connect_start")
        try {
            val result = V2rayConfigManager.getV2rayConfig(service, guid)
            // check throws when the config could not be built, which ends in the catch.
            check(result.status)
            val config = NetBanTraffic.enable(result.content)
            // A null descriptor from establishTun fails the start through error().
            val tun = service.establishTun() ?: error("vpn")
            service.tunFd = tun
            // The DNS list that the tunnel hands out is stored as a JSON array string;
            // stopCoreLoop clears it.
            MmkvManager.encodeSettings(NetBanDnsState.VPN_DNS, JSONArray(service.dnsServers).toString())
            NetBanDnsState.capture(config, guid, SettingsManager.getSocksPort())
            trafficTag = NetBanTraffic.primaryTag(config)
            session.reset()
            v2rayPoint.startLoop(config, tun.fd)
            // Created only after the core has started, and closed first in stopCoreLoop.
            recovery = NetBanNetworkRecovery(service)
            NetBanLog.add("connected")
            changed(service)
            return true
        } catch (e: Exception) {
            NetBanLog.add("connect_failed")
            // Undoes whichever steps had finished, with log=false so that this failure logs only
            // connect_failed.
            stopCoreLoop(service, false)
            return false
        }
    }

    @Synchronized fun stopCoreLoop(service: V2RayVpnService, log: Boolean = true) {
        recovery?.close(); recovery = null
        // The UI broadcast goes out only when a running core is stopped.
        if (v2rayPoint.isRunning) { v2rayPoint.stopLoop(); changed(service) }
        NetBanDnsState.clear()
        MmkvManager.encodeSettings(NetBanDnsState.VPN_DNS, null as String?)
        // Errors on close are ignored, and the field is cleared either way.
        runCatching { service.tunFd?.close() }; service.tunFd = null
        if (log) NetBanLog.add("disconnected")
    }

    /**
     * Set to this package, so only the app's own receivers get it.
     */
    private fun changed(context: Context) = context.sendBroadcast(Intent(MessageUtil.ACTION_UI).setPackage(context.packageName))

    /** Upload and download bytes since the core started. */
    fun traffic(): NetBanTraffic.Rates =
        if (v2rayPoint.isRunning) session.add(v2rayPoint.queryAllStats(), trafficTag) else NetBanTraffic.Rates(session.upload, session.download)
}
