/*
 * Exercises the app's background pieces under Robolectric: the push messaging service, the
 * workers, the public feed read, network recovery, failover and the boot receiver. Workers run
 * directly through TestListenableWorkerBuilder, so no WorkManager scheduling is involved. Their
 * effects are read back from StandIn's recorded lists, NetBanLog, NetBanNotices or MMKV settings.
 * The service tests call startVService, build V2RayVpnService by hand, fire onAvailable on every
 * registered network callback and poll with until, which advances the main looper. Each test that
 * builds the service destroys it in finally, and onDestroy stops the core loop even when an
 * assertion fails.
 */
package com.belvetec.ang

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.os.Looper
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.netban.NetBanControlWorker
import com.belvetec.ang.netban.NetBanDiagnostics
import com.belvetec.ang.netban.NetBanFreeWorker
import com.belvetec.ang.netban.NetBanLog
import com.belvetec.ang.netban.NetBanMessagingService
import com.belvetec.ang.netban.NetBanNoticeWorker
import com.belvetec.ang.netban.NetBanNotices
import com.belvetec.ang.service.BootReceiver
import com.belvetec.ang.service.NetBanNetworkRecovery
import com.belvetec.ang.service.V2RayServiceManager
import com.belvetec.ang.service.V2RayVpnService
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
class HostTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Builds the worker W with the given input data and runs doWork synchronously through
     * runBlocking, returning its Result.
     */
    private inline fun <reified W : androidx.work.CoroutineWorker> work(vararg data: Pair<String, Any?>) =
        runBlocking { TestListenableWorkerBuilder.from(app, W::class.java).setInputData(workDataOf(*data)).build().doWork() }

    /** The push service queues the token's registration and stores an announcement. */
    @Test fun pushService() {
        // create() runs the service's onCreate before its handlers are called directly.
        val service = Robolectric.buildService(NetBanMessagingService::class.java).create().get()
        service.onNewToken("token-1")
        // Only the presence of unique work under this name is asserted; the queued work itself is
        // not run.
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("netban-control-registration").get().isNotEmpty())
        // A data-only announcement; the stored notices must then contain its id a1.
        service.onMessageReceived(RemoteMessage.Builder("x").setData(mapOf("event" to "announcement", "id" to "a1", "title" to "Hi")).build())
        assertTrue(NetBanNotices.read(app).toString().contains("a1"))
    }

    /** The control worker registers the push token with the server. */
    @Test fun controlWorkerRegisters() {
        // With the token passed as input data, the worker must succeed and StandIn must have
        // recorded a registration carrying the same token.
        assertEquals(androidx.work.ListenableWorker.Result.success(), work<NetBanControlWorker>("token" to "token-2"))
        assertTrue(StandIn.pushTokens.any { it.optString("token") == "token-2" })
    }

    /** Allowed events are uploaded, each once (at most 20 a run). */
    @Test fun diagnosticsUploadOnce() {
        NetBanLog.add("connect_failed")
        // at is the timestamp of the entry just added, the log's last element, and it singles this
        // event out among earlier uploads.
        val at = NetBanLog.read().let { it.getJSONObject(it.length() - 1).getLong("at") }
        val before = StandIn.diagnostics.size
        // Repeats runs while a run still adds uploads, so a backlog larger than one run's batch is
        // drained; the final run adds nothing and ends the loop.
        do { val size = StandIn.diagnostics.size; work<NetBanDiagnostics>() } while (StandIn.diagnostics.size > size)
        // Exactly one upload may match code and time, so later runs must not resend the event.
        val sent = StandIn.diagnostics.drop(before).filter { it.getString("code") == "connect_failed" && it.getLong("at") == at }
        assertEquals(1, sent.size)
        // The event id must be exactly 64 lowercase hex digits.
        assertTrue(sent[0].getString("id").matches(Regex("[a-f0-9]{64}")))
    }

    /** The free feed is fetched and cached; notices refresh. */
    @Test fun freeAndNoticeWorkers() {
        // The feed is replaced with a single link so the cached list can be compared exactly.
        StandIn.feed.clear(); StandIn.feed += "vless://u@198.51.100.50:443#feed"
        work<NetBanFreeWorker>()
        // cached returns a pair whose second element holds the cached links.
        assertEquals(listOf("vless://u@198.51.100.50:443#feed"), NetBanFreeWorker.cached(app)!!.second)
        // A new notice n2 is added before the notice worker runs and must then appear in the
        // stored notices.
        StandIn.notices.put(JSONObject().put("id", "n2").put("published", 2))
        assertEquals(androidx.work.ListenableWorker.Result.success(), work<NetBanNoticeWorker>())
        assertTrue(NetBanNotices.read(app).toString().contains("n2"))
    }

    /** The delivery's direct route: the public read goes through the local relay's SOCKS replies to a bootstrap address. */
    @Test fun directRouteReadsPublicFeed() {
        // One managed free entry named free is set up; the fetched api/free JSON must list it
        // first under servers, and the list is emptied afterwards so later tests see none.
        StandIn.managedFree.clear(); StandIn.managedFree += "free" to "trojan://p@198.51.100.60:443#m"
        assertEquals("free", com.belvetec.ang.netban.NetBanPublicRead.fetch("api/free").getJSONArray("servers").getJSONObject(0).getString("name"))
        StandIn.managedFree.clear()
    }

    /** A physical network coming back restarts the running service. */
    @Test fun networkRecoveryRestarts() {
        MmkvManager.encodeSettings("pref_remote_dns", "127.0.0.1")
        // Saves a parsed trojan link as a server with an empty subscription id and selects it, so
        // the service has a server to run.
        MmkvManager.setSelectServer(MmkvManager.encodeServerConfig("", com.belvetec.ang.handler.AngConfigManager.parseLink("trojan://p@127.0.0.1:443#x")!!))
        assertTrue(V2RayServiceManager.startVService(app))
        val service = Robolectric.buildService(V2RayVpnService::class.java).create().startCommand(0, 1)
        try {
            // Advances the main looper by three seconds of simulated time before the network
            // event.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            val manager = app.getSystemService(ConnectivityManager::class.java)
            // ReflectionHelpers calls Network's int constructor to make a network with id 7.
            val network = ReflectionHelpers.callConstructor(Network::class.java, ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, 7))
            // Every callback registered with ConnectivityManager is told the network is available.
            shadowOf(manager).networkCallbacks.forEach { it.onAvailable(network) }
            // First the recovery log entry must appear, then the core must be running again after
            // the restart.
            until { NetBanLog.read().toString().contains("network_recovery") }
            until { V2RayServiceManager.v2rayPoint.isRunning }
            // The restart holds off health rounds and a failover for a while.
            assertTrue(com.belvetec.ang.handler.NetBanPreferences.recoveryActive())
        } finally { service.destroy() }
    }

    /** After three failed health rounds the service fails over to a reachable server of the same subscription. */
    @Test fun failoverAfterThreeFailedRounds() {
        // A socket bound to a free port accepts connections, so the live server is reachable; the
        // dead server points at port 1.
        val reachable = java.net.ServerSocket(0)
        MmkvManager.encodeSettings("pref_remote_dns", "127.0.0.1")
        // Turns failover on through the netban_failover setting.
        MmkvManager.encodeSettings("netban_failover", true)
        // Both servers get subscription id g, since failover picks a server from the same
        // subscription.
        val add = { link: String -> MmkvManager.encodeServerConfig("", com.belvetec.ang.handler.AngConfigManager.parseLink(link)!!.copy(subscriptionId = "g")) }
        val dead = add("trojan://p@127.0.0.1:1#dead")
        val live = add("trojan://p@127.0.0.1:${reachable.localPort}#live")
        // The dead server is selected first, so only a failover can make live the selection.
        MmkvManager.setSelectServer(dead)
        assertTrue(V2RayServiceManager.startVService(app))
        val service = Robolectric.buildService(V2RayVpnService::class.java).create().startCommand(0, 1)
        try {
            val manager = app.getSystemService(ConnectivityManager::class.java)
            val network = ReflectionHelpers.callConstructor(Network::class.java, ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, 8))
            shadowOf(manager).networkCallbacks.forEach { it.onAvailable(network) }
            // The health probes now miss the core's SOCKS port, so every round fails.
            MmkvManager.encodeSettings("pref_socks_port", "1")
            // getSocksPort accepts 1 because it lies in 1..65535, so probes go to port 1 instead
            // of the core's SOCKS port; up to 120 seconds are allowed for three failed rounds and
            // the switch.
            until(120) { MmkvManager.getSelectServer() == live }
            assertTrue(NetBanLog.read().toString().contains("failover_ok"))
        } finally { service.destroy(); reachable.close() }
    }

    /** The VPN starts after boot only when the setting asks for it. */
    @Test fun startOnBoot() {
        MmkvManager.setSelectServer(MmkvManager.encodeServerConfig("", com.belvetec.ang.handler.AngConfigManager.parseLink("trojan://p@127.0.0.1:443#x")!!))
        // With start-on-boot still unset, a boot broadcast must start no service.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(null, shadowOf(app).nextStartedService)
        MmkvManager.encodeStartOnBoot(true)
        // After encodeStartOnBoot(true), the same broadcast must start V2RayVpnService, read back
        // from the started-service queue.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(V2RayVpnService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
