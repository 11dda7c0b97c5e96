package com.belvetec.ang

import android.content.Intent
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import android.os.ParcelFileDescriptor
import com.belvetec.ang.service.V2RayVpnService
import com.belvetec.ang.ui.NetBanActivity
import java.io.File
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.shadows.ShadowWebView
import standin.StandIn

/** Shared by the tests: the stand-in server, the VPN interface stand-in, the screen and its bridge. */
abstract class AppTest {
    init {
        StandIn.start()
        ShadowVpnService.setPrepareResult(null)
        // The device's VPN interface: Robolectric has none, so a plain file stands for it.
        V2RayVpnService.establish = { ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE) }
    }

    lateinit var controller: ActivityController<NetBanActivity>
    val activity get() = controller.get()

    fun open(intent: Intent? = null): NetBanActivity {
        controller = Robolectric.buildActivity(NetBanActivity::class.java, intent).setup()
        return activity
    }

    /** Calls the bridge as the page does, then runs the main looper until the job is done. */
    fun call(name: String, json: String = "{}", done: () -> Boolean = { true }) {
        val bridge = shadowOf(activity.webView).getJavascriptInterface("NetBan") as NetBanActivity.Bridge
        val before = js.size
        bridge.call(name, json)
        until { js.drop(before).any { it.contains("netban.done.apply(null,[\"$name\"])") } && done() }
    }

    fun until(seconds: Int = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            if (condition()) return
            Thread.sleep(20)
        }
        error("timed out")
    }

    /** Every call the activity made into the page, oldest first. */
    val js: List<String> get() = RecordingWebView.scripts

    fun js(name: String) = js.lastOrNull { it.contains("netban.$name.apply") }

    /** The last state published to the page. */
    fun state() = JSONObject(js("state")!!.substringAfter("apply(null,[").removeSuffix("])"))
}

/** Keeps every script the activity runs in the page (Robolectric's WebView keeps the last only). */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    // A loaded page calls the client's onPageStarted and onPageFinished, as on a device.
    init { performSuccessfulPageLoadClientCallbacks() }
    private var loaded = false

    @Implementation
    override fun loadUrl(url: String) {
        android.os.Handler(Looper.getMainLooper()).post { loaded = true }
        super.loadUrl(url)
    }

    /** A script run before the page has loaded finds no page, as on a device, and is not kept. */
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        if (loaded) scripts += script
        super.evaluateJavascript(script, callback)
    }

    companion object { val scripts = java.util.concurrent.CopyOnWriteArrayList<String>() }
}
