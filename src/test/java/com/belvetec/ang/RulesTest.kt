package com.belvetec.ang

import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.netban.NetBanAds
import com.belvetec.ang.netban.NetBanAssistantText
import com.belvetec.ang.netban.NetBanControl
import com.belvetec.ang.netban.NetBanControlEvent
import com.belvetec.ang.netban.NetBanControlException
import com.belvetec.ang.netban.NetBanDeliveryClient
import com.belvetec.ang.netban.NetBanDnsProbe
import com.belvetec.ang.netban.NetBanImport
import com.belvetec.ang.netban.NetBanNotices
import com.belvetec.ang.netban.NetBanPurchaseInstaller
import com.belvetec.ang.netban.NetBanQr
import com.belvetec.ang.netban.NetBanQuotaAlerts
import com.belvetec.ang.netban.NetBanSubscriptionUsage
import com.belvetec.ang.netban.NetBanSyncPolicy
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private fun fails(block: () -> Unit) = runCatching(block).isFailure

    @Test fun qrFramesAndRefusals() {
        assertEquals(listOf("short"), NetBanQr.frames("short"))
        val text = List(80) { UUID.randomUUID().toString() }.joinToString("")
        val frames = NetBanQr.frames(text)
        val first = frames[0].removePrefix("netban://qr/v1/").split('/')
        assertTrue(first[0].matches(Regex("[a-f0-9]{64}")) && !first[3].contains('='))
        val collector = NetBanQr.Collector()
        assertEquals(NetBanQr.Scan(null, 1, frames.size), collector.accept(frames[0]))
        assertTrue(fails { NetBanQr.Collector().accept("netban://qr/v1/xyz/1/2/AAAA") })
        assertTrue(fails { NetBanQr.Collector().accept("netban://qr/v1/${first[0]}/3/2/AAAA") })
        val tampered = frames.mapIndexed { i, f -> if (i == 0) f.dropLast(2) + (if (f.endsWith("AA")) "BB" else "AA") else f }
        val other = NetBanQr.Collector()
        assertTrue(fails { tampered.forEach { other.accept(it) } })
    }

    @Test fun subscriptionUsageParse() {
        val usage = NetBanSubscriptionUsage.parse("upload=10; download=20; total=100; expire=60", 5)!!
        assertEquals(listOf(30L, 70L, 60_000L), listOf(usage.used(), usage.remaining(), usage.expires))
        assertNull(NetBanSubscriptionUsage.parse("upload=1; upload=2"))
        assertNull(NetBanSubscriptionUsage.parse("upload=-1"))
        assertNull(NetBanSubscriptionUsage.parse("upload=9007199254740991; download=1"))
    }

    @Test fun ordersMerge() {
        val control = NetBanControl(app)
        control.prefs.edit().putString("orders", JSONArray().put(JSONObject().put("id", "a").put("updated", 5).put("v", "old"))
            .put(JSONObject().put("id", "gone").put("updated", 1)).toString()).putStringSet("deleted-orders", setOf("gone")).commit()
        val merged = control.mergeOrders(JSONArray().put(JSONObject().put("id", "a").put("updated", 5).put("v", "new")).put(JSONObject().put("id", "gone").put("updated", 9)))
        assertEquals("[{\"id\":\"a\",\"updated\":5,\"v\":\"new\"}]", merged.toString())
        control.prefs.edit().putString("orders", merged.toString()).commit()
        assertEquals("new", control.mergeOrders(JSONArray().put(JSONObject().put("id", "a").put("updated", 4).put("v", "older"))).getJSONObject(0).getString("v"))
    }

    @Test fun adCandidates() {
        val item = { id: String, end: Long -> JSONObject().put("id", id).put("endsAt", end) }
        val ads = JSONObject().put("items", JSONArray().put(item("a", 0)).put(item("b", 50)).put(item("a", 0)))
            .put("scheduledItems", JSONArray((1..10).map { item("s$it", 0) }))
        val list = NetBanAds.candidates(ads, 100)
        assertEquals(8, list.length())
        assertEquals(listOf("a", "s1"), listOf(list.getJSONObject(0).getString("id"), list.getJSONObject(1).getString("id")))
    }

    @Test fun deliveryDecode() {
        val id = UUID.randomUUID().toString()
        val code = { status: Int, body: String -> (runCatching { NetBanDeliveryClient.decode(status, body, id, 10) }.exceptionOrNull() as NetBanControlException).code }
        assertEquals("order_not_found", code(404, """{"error":"order_not_found"}"""))
        assertEquals("delivery_fetch_failed", code(500, """{"error":"anything"}"""))
        assertEquals("delivery_invalid", code(200, """{"orderId":"x","config":"c","expires":99}"""))
        assertEquals("subscription_unavailable", code(200, """{"orderId":"$id","config":"c","expires":9}"""))
        assertEquals("c", NetBanDeliveryClient.decode(200, """{"delivery":{"orderId":"$id","config":"c","expires":99}}""", id, 10).config)
    }

    @Test fun purchaseInstallRollsBack() {
        val calls = mutableListOf<String>()
        val store = object : NetBanPurchaseInstaller.Store {
            override fun configs(text: String, group: String) = 1.also { calls += "configs" }
            override fun subscription(url: String, group: String, title: String) = 0
            override fun count(group: String) = 0
            override fun rollback(group: String) { calls += "rollback:$group" }
        }
        val id = UUID.randomUUID().toString()
        val error = runCatching { NetBanPurchaseInstaller.install(id, "t", { "trojan://a@h:1#x\nhttps://sub.example/s" }, store) }.exceptionOrNull()
        assertEquals("delivery_source_unavailable", (error as NetBanPurchaseInstaller.Failure).code)
        assertEquals(listOf("configs", "rollback:netban-order-$id"), calls)
    }

    @Test fun assistantScrub() {
        assertEquals("[configuration removed]", NetBanAssistantText.scrub("[Interface]\nPrivateKey = x"))
        assertEquals("see [private link removed] at [IP removed] or [contact removed]", NetBanAssistantText.scrub("see vless://a@b:1 at 10.0.0.1 or me@mail.example"))
    }

    @Test fun controlEventParse() {
        val id = "quota:" + UUID.randomUUID()
        assertEquals(123456, NetBanControlEvent.parse(mapOf("kind" to "quota", "id" to id, "published" to "1000", "orderNumber" to "123456"), 1000)!!.orderNumber)
        assertNull(NetBanControlEvent.parse(mapOf("kind" to "quota", "id" to id, "published" to "1000", "orderNumber" to "012345"), 1000))
        assertNull(NetBanControlEvent.parse(mapOf("kind" to "orders", "id" to "o1", "published" to "0"), 3_700_000))
    }

    @Test fun syncPolicy() {
        assertEquals(1_500L, NetBanSyncPolicy.retryDelay(1, 0, 0))
        assertEquals(48_000L, NetBanSyncPolicy.retryDelay(9, 0, 0))
        assertEquals(120_500L, NetBanSyncPolicy.retryDelay(1, 120_000, 500))
        assertEquals(5_000L, NetBanSyncPolicy.pollDelay(10, -4))
    }

    @Test fun linkFormatsRoundTrip() {
        listOf(
            "vmess://" + java.util.Base64.getEncoder().encodeToString("""{"v":"2","ps":"vm","add":"198.51.100.1","port":"443","id":"u-1","net":"ws","path":"/p","tls":"tls"}""".toByteArray()),
            "ss://" + java.util.Base64.getEncoder().encodeToString("aes-256-gcm:pw@198.51.100.2:8388".toByteArray()) + "#ss",
            "socks://dXNlcjpwYXNz@198.51.100.3:1080#s", "http://user:p%40ss@198.51.100.4:8080#h", "https://user:pass@proxy.example:8443#hs",
            "wireguard://key@[2001:db8::1]:51820?publickey=pub&address=10.0.0.2%2F32#wg", "HY2://pw@198.51.100.5:443?obfs-password=ob&mport=2000-3000#hy",
        ).forEach { link ->
            val profile = AngConfigManager.parseLink(link)!!.copy(addedTime = 0)
            assertEquals(link, profile.toString(), AngConfigManager.parseLink(AngConfigManager.toLink(profile))!!.copy(addedTime = 0).toString())
        }
        val https = AngConfigManager.parseLink("https://user:pass@proxy.example:8443#hs")!!
        assertEquals(listOf("tls", "proxy.example"), listOf(https.params["security"], https.params["sni"]))
        assertEquals("https://user:pass@proxy.example:8443#hs", AngConfigManager.toLink(https))
        assertEquals("pass", AngConfigManager.parseLink("socks://dXNlcjpwYXNz@198.51.100.3:1080#s")!!.password)
        assertEquals("ob", AngConfigManager.parseLink("hy2://pw@198.51.100.5:443?obfs-password=ob#hy")!!.obfsPassword)
        assertTrue(fails { AngConfigManager.parseLink("vless://id@host-without-port") })
        assertEquals("http://1.2.3.4:80", NetBanImport.httpHint("1.2.3.4:80"))
        assertTrue(NetBanImport.isHttpProxy("https://u:p@proxy.example:443") && !NetBanImport.isHttpProxy("https://sub.example/list"))
    }

    @Test fun wireGuardAndCustomImport() {
        val wg = "[Interface]\nPrivateKey = priv\nAddress = 10.0.0.2/32\n[Peer]\nPublicKey = pub\nEndpoint = 198.51.100.6:51820"
        assertEquals(1, AngConfigManager.parseCustomConfigServer(wg, "g"))
        assertEquals(1, AngConfigManager.parseCustomConfigServer("""{"outbounds":[{"protocol":"vless","tag":"proxy","settings":{"address":"198.51.100.8"}}]}""", "g"))
        val types = MmkvManager.decodeServerList().map { MmkvManager.decodeServerConfig(it)!!.configType }.toSet()
        assertEquals(setOf(EConfigType.WIREGUARD, EConfigType.CUSTOM), types)
        assertEquals(0 to 0, AngConfigManager.importBatchConfig("not a config", "", true))
    }

    @Test fun dnsProbeWire() {
        val query = NetBanDnsProbe.query("a.bash.ws", 1, 0x1234)
        assertEquals(listOf(0x12, 0x34, 1, 0, 0, 1), query.take(6).map { it.toInt() and 255 })
        assertTrue(fails { NetBanDnsProbe.literalAddress("example.com") })
        assertEquals("127.0.0.1", NetBanDnsProbe.literalAddress("127.0.0.1").hostAddress)
    }

    @Test fun quotaBannerByIdUntilDismissed() {
        NetBanNotices.foreground = true
        val id = "quota:" + UUID.randomUUID()
        val orders = JSONArray().put(JSONObject().put("number", 123456).put("expires", Long.MAX_VALUE).put("quotaAlert", JSONObject().put("id", id)))
        assertEquals(id, NetBanQuotaAlerts.takeBanner(app, orders)!!.getString("id"))
        NetBanQuotaAlerts.markBanner(app, id)
        assertNull(NetBanQuotaAlerts.takeBanner(app, orders))
        NetBanNotices.foreground = false
    }
}
