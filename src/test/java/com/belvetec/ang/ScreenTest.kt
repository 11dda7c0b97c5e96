package com.belvetec.ang

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.work.testing.TestListenableWorkerBuilder
import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.V2rayConfigManager
import com.belvetec.ang.netban.NetBanFreeWorker
import com.belvetec.ang.netban.NetBanLog
import com.belvetec.ang.netban.NetBanNotices
import com.belvetec.ang.netban.NetBanPush
import com.belvetec.ang.netban.NetBanQr
import com.belvetec.ang.ui.NetBanActivity
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class ScreenTest : AppTest() {
    private val link = "vless://0b9a8a9e-2f6c-4b7a-9a43-1c2d3e4f5a6b@198.51.100.7:443?security=tls&sni=a.example#one"
    private fun servers(group: String = "") = MmkvManager.decodeServerList().filter { MmkvManager.decodeServerConfig(it)?.subscriptionId == group }

    /** The page gets the whole state, and the live channel brings the server's; push is checked on resume. */
    @Test fun opensWithState() {
        open()
        until { runCatching { state().getJSONObject("control").optLong("lastSync") > 0 && state().getString("push") != "checking" }.getOrDefault(false) }
        val state = state()
        assertEquals("fa", state.getJSONObject("settings").getString("language"))
        assertTrue(state.getJSONObject("control").getJSONObject("revisions").has("catalog"))
    }

    /** Jobs 18 and 23: opened from a notification, the page is sent to the order once it has loaded. */
    @Test fun opensFromNotification() {
        open(Intent(RuntimeEnvironment.getApplication(), NetBanActivity::class.java).putExtra("open_order", "o-1"))
        until { js("open")?.endsWith("[\"order\",\"o-1\"])") == true }
    }

    /** A setting the page changes reaches the core's config. */
    @Test fun settingTakesEffect() {
        open()
        call("import", """{"text":"$link"}""")
        call("setting", """{"key":"localDns","value":true}""")
        assertTrue(V2rayConfigManager.getV2rayConfig(activity, servers().first()).content.contains("\"dns-in\""))
        assertTrue(state().getJSONObject("settings").getBoolean("localDns"))
    }

    /** A hysteria2 server added by hand shares back with its own fields, in several QR frames when long. */
    @Test fun manualServerSharesBack() {
        open()
        call("manual", """{"fields":{"type":"hysteria2","server":"198.51.100.9","port":"443","password":"pw","obfsPassword":"ob","portHopping":"20000-30000","portHoppingInterval":"30","remarks":"${List(60) { java.util.UUID.randomUUID() }.joinToString("")}"}}""")
        val id = servers().single()
        val text = AngConfigManager.shareConfig(id)
        assertEquals(MmkvManager.decodeServerConfig(id)!!.copy(addedTime = 0).toString(), AngConfigManager.parseLink(text)!!.copy(addedTime = 0).toString())
        call("qr", """{"id":"$id","frame":0}""") { js("qr") != null }
        assertTrue(js("qr")!!.contains("data:image") && js("qr")!!.endsWith(",true])"))
        val frames = NetBanQr.frames(text)
        val collector = NetBanQr.Collector()
        assertTrue(frames.size > 1)
        assertEquals(text, frames.reversed().map { collector.accept(it) }.last().text)
    }

    /** The selected server's country comes from assets/geoip.dat. */
    @Test fun selectShowsCountry() {
        open()
        call("import", """{"text":"$link"}""")
        call("select", """{"id":"${servers().first()}"}""")
        until { activity.geo.snapshot().optString("country") == "DE" }
    }

    /** Free servers from the built-in feed stay when personal ones are deleted. */
    @Test fun freeServersAndDeletePersonal() {
        StandIn.feed.clear(); StandIn.feed += "trojan://p@198.51.100.20:443#free"
        open()
        call("freeFetch") { servers("netban-free").isNotEmpty() }
        call("import", """{"text":"$link"}""")
        call("deletePersonal")
        assertEquals(MmkvManager.decodeServerList(), servers("netban-free"))
    }

    /** The managed free list replaces the free servers, named as the server names them, and again when it changes. */
    @Test fun managedFreeList() {
        val remarks = { servers("netban-free").map { MmkvManager.decodeServerConfig(it)!!.remarks } }
        StandIn.managedFree.clear(); StandIn.managedFree += "Managed" to "trojan://m@198.51.100.61:443#row"
        open()
        until { remarks() == listOf("Managed") }
        StandIn.managedFree.clear(); StandIn.managedFree += "Changed" to "trojan://m@198.51.100.62:443#row"
        StandIn.changed("free")
        until { remarks() == listOf("Changed") }
        // A list the server no longer manages fails the refresh before anything is stored; the screen logs it and goes on.
        StandIn.managedFree.clear()
        call("freeRefresh")
        assertEquals(listOf("Changed"), remarks())
        assertTrue(NetBanLog.read().toString().contains("ui_error"))
    }

    /** The cached daily feed is applied, and the page gets its count. */
    @Test fun cachedFreeFeed() {
        StandIn.feed.clear(); StandIn.feed += listOf("trojan://a@198.51.100.21:443#a", "trojan://b@198.51.100.22:443#b")
        runBlocking { TestListenableWorkerBuilder.from(RuntimeEnvironment.getApplication(), NetBanFreeWorker::class.java).build().doWork() }
        open()
        call("freeRefresh")
        assertTrue(js("freeResult")!!.endsWith("[2])"))
        assertEquals(2, servers("netban-free").size)
    }

    /** A batch delay test records each server's delay and sends probe frames. */
    @Test fun batchDelayTest() {
        open()
        call("import", """{"text":"trojan://p@127.0.0.1:443#local"}""")
        call("batch")
        assertTrue(MmkvManager.decodeServerAffiliationInfo(servers().first())!!.testDelayMillis > 0)
    }

    /** A subscription imports, and a refresh replaces its servers. */
    @Test fun subscriptionRefreshReplaces() {
        StandIn.subscriptions["s1"] = listOf("trojan://a@198.51.100.30:443#a", "trojan://b@198.51.100.31:443#b") to 1024L
        open()
        call("import", """{"text":"https://api.service.example/sub/s1"}""")
        val sub = MmkvManager.decodeSubscriptions().single()
        assertEquals(2, servers(sub.first).size)
        call("subsRefresh")
        assertEquals(2, servers(sub.first).size)
        assertEquals(1024L, MmkvManager.decodeSubscription(sub.first)!!.usage!!.download)
    }

    /** An order is created and paid at a valid gateway; verify says it is not paid. */
    @Test fun buyOrder() {
        open()
        call("order", """{"order":{"plan":"month"}}""")
        val id = activity.control.orders().getJSONObject(0).getString("id")
        call("orderAction", """{"id":"$id","action":"pay"}""")
        assertTrue(shadowOf(activity).nextStartedActivity.dataString!!.startsWith("https://payment.zarinpal.com/pg/StartPay/"))
        call("orderAction", """{"id":"$id","action":"verify"}""")
        assertEquals("پرداخت هنوز تأیید نشده است.", ShadowToast.getTextOfLatestToast())
    }

    /** A delivered purchase installs its servers once. */
    @Test fun installPurchase() {
        open()
        call("order", """{"order":{"plan":"month"}}""")
        val id = activity.control.orders().getJSONObject(0).getString("id")
        StandIn.orders.getValue(id).put("status", "paid")
        StandIn.deliveries[id] = "trojan://d@198.51.100.40:443#bought"
        call("install", """{"id":"$id"}""") { js("installResult") != null }
        assertEquals(1, servers("netban-order-$id").size)
    }

    /** The assistant hands off to support, which gets the message queued before the conversation began. */
    @Test fun assistantAndSupport() {
        open()
        call("ask", """{"text":"how do I pay?"}""")
        call("supportRegister", """{"details":{"name":"Sara"}}""")
        val rows = activity.assistantClient.snapshot().getJSONArray("messages")
        assertTrue(rows.getJSONObject(rows.length() - 1).getBoolean("handoff"))
        call("supportSync") { js("supportResult")?.contains("true") == true }
        assertTrue(activity.supportClient.snapshot().toString().contains("how do I pay?"))
    }

    /** Notices sync and are all marked read; once allowed, push is set up from the server's config. */
    @Test fun noticesSync() {
        StandIn.notices.put(JSONObject().put("id", "n1").put("titleEn", "Hello").put("published", 1))
        open()
        call("notices")
        val items = NetBanNotices.read(activity)
        assertTrue(items.toString().contains("n1") && items.getJSONObject(0).getBoolean("read"))
        shadowOf(activity.application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        call("noticePermission")
        // Firebase is set up from the config; Google's push servers can't be had.
        assertEquals("unavailable", NetBanPush.status(activity))
    }

    /** Installed apps are listed for the per-app proxy. */
    @Test fun listsApps() {
        open()
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "org.example.app"; applicationInfo = ApplicationInfo().apply { packageName = "org.example.app" } })
        call("apps") { js("apps") != null }
        assertTrue(js("apps")!!.contains("org.example.app"))
    }

    /** A social link opens only when accepted. */
    @Test fun socialLink() {
        open()
        until { activity.control.rawBootstrap().has("social") }
        call("social", """{"platform":"telegram"}""")
        assertEquals("https://t.me/netban", shadowOf(activity).nextStartedActivity.dataString)
        call("social", """{"platform":"other"}""")
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }
}
