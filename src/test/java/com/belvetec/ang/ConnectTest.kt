package com.belvetec.ang

import android.content.Intent
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.netban.NetBanDnsState
import com.belvetec.ang.netban.NetBanLog
import com.belvetec.ang.service.V2RayServiceManager
import com.belvetec.ang.service.V2RayVpnService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class ConnectTest : AppTest() {
    private val service by lazy { Robolectric.buildService(V2RayVpnService::class.java) }
    private val echo = ServerSocket(0)

    @After fun stop() { runCatching { service.destroy() }; echo.close() }

    /** Starts the service that the screen's connect asked Android for. */
    private fun connect() {
        MmkvManager.encodeSettings("pref_remote_dns", "127.0.0.1")
        call("import", """{"text":"trojan://pass@127.0.0.1:${echo.localPort}?sni=www.cloudflare.com#local"}""")
        call("connect")
        val started = shadowOf(activity).nextStartedService
        assertEquals(V2RayVpnService::class.java.name, started.component!!.className)
        service.create().startCommand(0, 1)
    }

    /** Connect runs the core with DNS state and traffic; disconnect clears them; the page hears of each. */
    @Test fun connectAndDisconnect() {
        open(); connect()
        assertTrue(V2RayServiceManager.v2rayPoint.isRunning)
        until { true }
        assertTrue(state().getBoolean("running"))
        assertEquals("proxy", NetBanDnsState.read()!!.optString("mode"))
        assertTrue(NetBanLog.read().toString().contains("connected"))
        call("security") { state().getJSONObject("security").has("ip") }
        assertTrue(V2RayServiceManager.traffic().download > 0)
        // The exit country, for the server selected on import, with no select.
        assertEquals("DE" to "connection", activity.geo.snapshot().let { it.getString("country") to it.getString("source") })
        // The DNS-leak test: the stand-in service sees the queries the probe sent through the core.
        call("dnsTest") { activity.security.optJSONObject("dns")?.optBoolean("completed") == true }
        assertEquals("127.0.0.1", activity.security.getJSONObject("dns").getJSONArray("records").getJSONObject(0).getString("ip"))
        call("disconnect")
        service.destroy()
        assertFalse(V2RayServiceManager.v2rayPoint.isRunning)
        until { true }
        assertFalse(state().getBoolean("running"))
        assertNull(NetBanDnsState.read())
    }
}
