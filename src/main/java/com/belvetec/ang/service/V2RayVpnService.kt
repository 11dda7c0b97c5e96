package com.belvetec.ang.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.belvetec.ang.R
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.NetBanPreferences
import com.belvetec.ang.util.MessageUtil
import java.net.InetAddress

class V2RayVpnService : VpnService() {
    var tunFd: ParcelFileDescriptor? = null

    /** The literal DNS servers the VPN hands out: the remote DNS if it is an IP literal, else 1.1.1.1. */
    val dnsServers: List<String>
        get() = listOf(MmkvManager.decodeSettingsString("pref_remote_dns").orEmpty()
            .takeIf { it.matches(Regex("[0-9.]+|[0-9a-fA-F:]+:[0-9a-fA-F:.]*")) } ?: "1.1.1.1")

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getIntExtra("key", 0) == MessageUtil.MSG_STATE_RESTART) {
                // Health rounds and a failover pause while the core restarts (NetBanPreferences.recoveryActive).
                MmkvManager.encodeSettings(NetBanPreferences.RECOVERY_AT, SystemClock.elapsedRealtime().toString())
                V2RayServiceManager.stopCoreLoop(this@V2RayVpnService)
                if (!V2RayServiceManager.startCoreLoop(this@V2RayVpnService)) stopSelf()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        ContextCompat.registerReceiver(this, receiver, IntentFilter(MessageUtil.ACTION_SERVICE), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.createNotificationChannel(NotificationChannel("netban_vpn", "VPN", NotificationManager.IMPORTANCE_LOW))
        startForeground(1, NotificationCompat.Builder(this, "netban_vpn").setSmallIcon(R.drawable.ic_stat_name).setContentTitle("NetBan").setOngoing(true).build())
        if (!V2RayServiceManager.startCoreLoop(this)) stopSelf()
        return START_STICKY
    }

    /** Sets up the VPN interface: address, routes, DNS and the per-app settings. */
    fun establishTun(): ParcelFileDescriptor? {
        val builder = Builder().setSession("NetBan").setMtu(1500)
            .addAddress(InetAddress.getByName("10.10.14.1"), 30).addRoute(InetAddress.getByName("0.0.0.0"), 0)
        // Android refuses some addresses (loopback) as the VPN's DNS; those stay with the core alone.
        dnsServers.forEach { runCatching { builder.addDnsServer(InetAddress.getByName(it)) } }
        val apps = MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set").orEmpty()
        val bypass = MmkvManager.decodeSettingsBool("pref_bypass_apps", false)
        if (MmkvManager.decodeSettingsBool("pref_per_app_proxy", false) && apps.isNotEmpty()) {
            (if (bypass) apps + packageName else apps - packageName).forEach {
                runCatching { if (bypass) builder.addDisallowedApplication(it) else builder.addAllowedApplication(it) }
            }
        } else runCatching { builder.addDisallowedApplication(packageName) }
        return establish(builder)
    }

    override fun onDestroy() {
        runCatching { unregisterReceiver(receiver) }
        V2RayServiceManager.stopCoreLoop(this)
        super.onDestroy()
    }

    override fun onRevoke() {
        V2RayServiceManager.stopVService(this)
    }

    companion object {
        /** Opens the device's VPN interface; the tests and the start hand in a stand-in, as their host has none. */
        var establish: (Builder) -> ParcelFileDescriptor? = { it.establish() }
    }
}

/** Starts the VPN after boot when the start-on-boot setting asks for it. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED && MmkvManager.decodeStartOnBoot()) V2RayServiceManager.startVService(context)
    }
}
