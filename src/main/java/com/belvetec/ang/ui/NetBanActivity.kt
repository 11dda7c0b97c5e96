/*
 * Hosts the single WebView page and answers it. The page calls NetBan.call(name, json) through
 * Bridge, and each call runs as a coroutine on the main-thread scope through run. When a call
 * ends, the activity pushes a fresh state() snapshot through publish and tells the page done.
 * Results reach the page only through js, which evaluates window.netban functions. State is also
 * republished on push and core-state broadcasts, on live-channel changes and on resume. generation
 * is bumped on connect and disconnect, so a security check that started earlier drops its result.
 */
package com.belvetec.ang.ui

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.NetBanPreferences
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.handler.V2rayConfigManager
import com.belvetec.ang.netban.NetBanAds
import com.belvetec.ang.netban.NetBanAssistant
import com.belvetec.ang.netban.NetBanCommerceMessages
import com.belvetec.ang.netban.NetBanControl
import com.belvetec.ang.netban.NetBanControlException
import com.belvetec.ang.netban.NetBanDiagnostics
import com.belvetec.ang.netban.NetBanDnsState
import com.belvetec.ang.netban.NetBanFreeWorker
import com.belvetec.ang.netban.NetBanGeoController
import com.belvetec.ang.netban.NetBanLog
import com.belvetec.ang.netban.NetBanNotices
import com.belvetec.ang.netban.NetBanPaymentUrl
import com.belvetec.ang.netban.NetBanProbeUpdates
import com.belvetec.ang.netban.NetBanPurchaseInstaller
import com.belvetec.ang.netban.NetBanPush
import com.belvetec.ang.netban.NetBanQr
import com.belvetec.ang.netban.NetBanQuotaAlerts
import com.belvetec.ang.netban.NetBanSocial
import com.belvetec.ang.netban.NetBanSubscriptionClient
import com.belvetec.ang.netban.NetBanSubscriptionInfo
import com.belvetec.ang.netban.NetBanSupport
import com.belvetec.ang.netban.NetBanSupportException
import com.belvetec.ang.netban.NetBanTls
import com.belvetec.ang.service.V2RayServiceManager
import com.belvetec.ang.util.MessageUtil
import com.belvetec.ang.util.SpeedtestUtil
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** The app's one screen: the page in assets/ over a WebView, and the bridge through which it starts each job. */
class NetBanActivity : Activity() {
    /**
     * Main dispatcher, so jobs touch the WebView and fields on the UI thread unless they switch;
     * SupervisorJob keeps one failing job from cancelling the others. Cancelled in onDestroy.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Set in onCreate before the page loads, as are the other lateinit clients that the bridge and
     * state() use.
     */
    lateinit var control: NetBanControl
    lateinit var supportClient: NetBanSupport
    internal lateinit var assistantClient: NetBanAssistant
    val qrCollector = NetBanQr.Collector()
    lateinit var geo: NetBanGeoController
    lateinit var webView: WebView
    /**
     * Result of the last security check, sent in state(); reset to empty on connect and
     * disconnect.
     */
    var security = JSONObject()
    /**
     * A security check saves the value when it starts and keeps its result only if this is
     * unchanged when it ends.
     */
    var generation = 0L
    /**
     * Read from the core on every access, not cached.
     */
    val running get() = V2RayServiceManager.v2rayPoint.isRunning
    /**
     * Last update check, as {"apk": object or null}; updateDownload reads "apk" from it.
     */
    var updateInfo = JSONObject()
    /**
     * Incremented for each qr call and passed to showQrCode along with it.
     */
    var qrGeneration = 0L
    var qrId = ""
    var qrText = ""
    var qrFrames: List<String> = emptyList()
    /**
     * Collects per-server delays between the frames sent to the page.
     */
    private val probes = NetBanProbeUpdates()
    /**
     * Order id for the receipt picker that is open; read when the picker returns.
     */
    private var pendingReceipt = ""
    /**
     * Held while refreshFree runs, so two refreshes never apply at once.
     */
    private val freeLock = Mutex()

    private val noticesReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            scope.launch {
                // The free list is refreshed first only when the broadcast asks for it; failures
                // here and in synchronize are swallowed, so the state is still published.
                if (intent.getBooleanExtra("free_refresh", false)) runCatching { refreshFree(false) }
                runCatching { control.synchronize() }
                publish()
            }
        }
    }

    // The core came up or went down, whatever started or stopped it.
    private val runningReceiver = object : BroadcastReceiver() {
        // Any ACTION_UI republishes, so the running flag in state() follows the core.
        override fun onReceive(context: Context, intent: Intent) = publish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        control = NetBanControl(this)
        supportClient = NetBanSupport(this)
        assistantClient = NetBanAssistant(this, supportClient)
        // Its callback republishes the page state.
        geo = NetBanGeoController(this, scope) { publish() }
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            // Each request the page makes goes through NetBanAds.intercept first; a null response
            // lets the WebView load it normally.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                NetBanAds.intercept(this@NetBanActivity, request)
            // The page takes the notifications' extras once it has loaded.
            override fun onPageFinished(view: WebView, url: String) = openExtras(intent)
        }
        // Exposed to the page as window.NetBan; only the @JavascriptInterface method Bridge.call
        // is reachable from it.
        webView.addJavascriptInterface(Bridge(), "NetBan")
        setContentView(webView)
        webView.loadUrl("file:///android_asset/index.html")
        NetBanLog.add("app_open")
        NetBanFreeWorker.schedule(this)
        NetBanDiagnostics.schedule(this)
        // Both receivers are not exported, so only this app's broadcasts reach them; onDestroy
        // unregisters them.
        ContextCompat.registerReceiver(this, noticesReceiver, IntentFilter(NetBanPush.CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, runningReceiver, IntentFilter(MessageUtil.ACTION_UI), ContextCompat.RECEIVER_NOT_EXPORTED)
        recoverAssistantInterrupted()
        // The live channel reports the changed scopes; an empty set means a full refresh of
        // catalog, personal and free.
        control.startLive(scope) { changed ->
            scope.launch {
                val scopes = changed.ifEmpty { setOf("catalog", "personal", "free") }
                runCatching { control.synchronize(scopes) }
                // A free change reapplies the managed free list; refreshFree(false) applies
                // nothing when the revision and feed are unchanged.
                if ("free" in scopes) runCatching { if (control.managedFree()) refreshFree(false) }
                // The raw bootstrap: snapshot() keeps only the media already on disk.
                withContext(Dispatchers.IO) { syncAdMedia(control.rawBootstrap()) }
                publish()
            }
        }
        // Uses an empty id when no server is selected.
        geo.ensure(MmkvManager.getSelectServer().orEmpty())
        // Seeding and the managed refresh fail independently of each other; the state is published
        // after both.
        scope.launch { runCatching { seedFreeServers() }; runCatching { if (control.managedFree()) refreshFree(false) }; publish() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Extras of an intent delivered to this running activity are opened the same way as on the
        // first page load.
        openExtras(intent)
    }

    private fun openExtras(intent: Intent?) {
        // Each extra that is present opens its view in the page, control first.
        intent?.getStringExtra("open_control")?.let { js("open", "control", it) }
        intent?.getStringExtra("open_order")?.let { js("open", "order", it) }
    }

    /**
     * Marks notices as in the foreground before publishing; after NetBanPush.ensure finishes, the
     * state is published again.
     */
    override fun onResume() { super.onResume(); NetBanNotices.foreground = true; publish(); scope.launch { NetBanPush.ensure(this@NetBanActivity); publish() } }
    override fun onPause() { NetBanNotices.foreground = false; super.onPause() }

    override fun onDestroy() {
        control.stopLive()
        // Unregister errors are ignored, then cancelling the scope ends every running job.
        runCatching { unregisterReceiver(noticesReceiver) }
        runCatching { unregisterReceiver(runningReceiver) }
        scope.cancel()
        super.onDestroy()
    }

    /** Calls window.netban.<name>(args...) in the page. */
    fun js(name: String, vararg args: Any?) {
        // Arguments become one JSON array, with nulls as JSON null, which apply spreads as
        // arguments: js("open", "control", "x") runs netban.open.apply(null,["control","x"]).
        val list = JSONArray().apply { args.forEach { put(it ?: JSONObject.NULL) } }.toString()
        // Runs on the UI thread, as WebView needs; the window.netban guard makes it a no-op while
        // the page has not defined netban.
        runOnUiThread { webView.evaluateJavascript("window.netban&&netban.$name.apply(null,$list)", null) }
    }

    fun state(): JSONObject {
        val servers = JSONArray().apply {
            // Ids whose config no longer decodes are left out of the list.
            MmkvManager.decodeServerList().forEach { id ->
                val profile = MmkvManager.decodeServerConfig(id) ?: return@forEach
                // A server never delay-tested reports 0.
                put(JSONObject().put("id", id).put("remarks", profile.remarks).put("type", profile.configType.name.lowercase())
                    .put("subscriptionId", profile.subscriptionId).put("delay", MmkvManager.decodeServerAffiliationInfo(id)?.testDelayMillis ?: 0))
            }
        }
        // One snapshot feeds both the control and the subscription fields.
        val snapshot = control.snapshot()
        val orders = snapshot.getJSONArray("orders")
        val traffic = V2RayServiceManager.traffic()
        // A null from takeBanner is sent as JSON null.
        return JSONObject().put("settings", NetBanPreferences.json()).put("servers", servers).put("selected", MmkvManager.getSelectServer().orEmpty())
            .put("subscriptions", NetBanSubscriptionInfo.snapshot(orders)).put("control", snapshot)
            .put("support", supportClient.snapshot()).put("assistant", assistantClient.snapshot())
            .put("notices", JSONObject().put("enabled", NetBanNotices.enabled(this)).put("items", NetBanNotices.read(this)))
            .put("banner", NetBanQuotaAlerts.takeBanner(this, orders) ?: JSONObject.NULL)
            .put("security", security).put("geo", geo.snapshot()).put("update", updateInfo).put("push", NetBanPush.status(this))
            .put("running", running).put("traffic", JSONObject().put("upload", traffic.upload).put("download", traffic.download))
    }

    /**
     * Rebuilds the whole state each time; the page gets it as netban.state(state).
     */
    fun publish() { js("state", state()) }

    fun toast(text: String) { runOnUiThread { Toast.makeText(this, text, Toast.LENGTH_SHORT).show() } }

    fun tr(fa: String, en: String) = NetBanPreferences.text(fa, en)

    fun currentConnection(url: String): HttpURLConnection = NetBanControl.connection(url)

    /**
     * Reaches the URL through the core's local SOCKS inbound on 127.0.0.1.
     */
    fun proxiedConnection(url: String): HttpURLConnection =
        URL(url).openConnection(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", SettingsManager.getSocksPort()))) as HttpURLConnection

    /** A TLS handshake with the selected server, as its link names it. */
    fun checkServerTls(): JSONObject = try {
        // Any failure, such as no server selected, no host or a handshake error, gives {"ok":
        // false}; the port defaults to 443 when missing or not a number, and the SNI to the host.
        val profile = requireNotNull(MmkvManager.decodeServerConfig(MmkvManager.getSelectServer().orEmpty()))
        val host = requireNotNull(profile.server)
        val result = NetBanTls.verify(host, profile.serverPort?.toIntOrNull() ?: 443, profile.params["sni"] ?: host)
        JSONObject().put("ok", true).put("protocol", result.protocol).put("cipher", result.cipher).put("expires", result.expires)
    } catch (_: Exception) {
        JSONObject().put("ok", false)
    }

    /** The subscription's text; NetBanControl routes it through the tunnel while one runs. */
    @Suppress("UNUSED_PARAMETER")
    fun fetchSubscriptionText(url: String, running: Boolean): String = NetBanSubscriptionClient.fetch(url).text

    fun freeLines(text: String) = NetBanFreeWorker.parse(text)

    /** Replaces the free servers with these lines; nothing changes when none imports. */
    fun importFree(lines: List<String>, builtin: Boolean): Int {
        // Taken before importing, so the new free servers are not in this set.
        val old = MmkvManager.decodeServerList().filter { MmkvManager.decodeServerConfig(it)?.subscriptionId == NetBanPreferences.FREE_ID }.toSet()
        val before = MmkvManager.decodeServerList().toSet()
        lines.forEach { AngConfigManager.parseBatchConfig(it, NetBanPreferences.FREE_ID, true) }
        // Counts ids in the list that were not there before, so lines that fail to parse add
        // nothing.
        val added = MmkvManager.decodeServerList().count { it !in before }
        // Old free servers are removed only when something imported: with 20 old and 15 new, 15 is
        // returned and the 20 are removed; with 0 new, the old 20 stay.
        if (added > 0) {
            MmkvManager.removeServers(old)
            MmkvManager.encodeSettings("netban_free_builtin", builtin)
            NetBanLog.add("free_updated", added.toLong())
        } else NetBanLog.add("free_failed")
        return added
    }

    /** On first run, the built-in free servers: the cached daily feed, else the built-in mirrors. */
    suspend fun seedFreeServers() {
        // The flag is set only once something imported, so a first run that imports nothing tries
        // again on the next open.
        if (MmkvManager.decodeSettingsBool("netban_seed_v3", false)) return
        val count = withContext(Dispatchers.IO) {
            // The pair's second value holds the cached feed's lines.
            NetBanFreeWorker.builtinCached(this@NetBanActivity)?.let { importFree(it.second, true) } ?: countFreeConfigs("", running)
        }
        if (count > 0) MmkvManager.encodeSettings("netban_seed_v3", true)
    }

    /** Applies the managed free list (unless forced, only when its revision or the daily feed changed since), else the cached daily feed. */
    private suspend fun refreshFree(force: Boolean = true) = withContext(Dispatchers.IO) {
        // One at a time: the screen's open, the live channel and the feed's broadcast may ask together.
        freeLock.withLock {
            // Managed free list: the stored revision and feed key are compared as strings.
            // Revision 7 against a stored "7", with the same feed key, returns 0 without
            // importing. A never-stored revision is null and always differs. force=true, as the
            // page's freeRefresh passes it, always applies.
            if (control.managedFree()) {
                val revision = control.snapshot().optJSONObject("free")?.optLong("revision") ?: 0L
                val feed = NetBanFreeWorker.builtinCached(this@NetBanActivity)
                // Without management, the cached feed is counted and marked applied; the result is
                // null when no feed is cached.
                if (force || revision.toString() != MmkvManager.decodeSettingsString("netban_managed_free_revision") ||
                    feed?.first.orEmpty() != MmkvManager.decodeSettingsString("netban_managed_free_feed").orEmpty()) applyManagedFree(feed, revision, feed?.first.orEmpty()) else 0
            } else NetBanFreeWorker.cached(this@NetBanActivity)?.let { feed -> countCachedFree(feed).also { NetBanFreeWorker.applied(this@NetBanActivity, feed.first) } }
        }
    }

    /** Delay-tests these servers through the core, sending NetBanProbeUpdates frames to the page. */
    suspend fun startBatch(ids: List<String>) {
        // Servers are tested in list order, one at a time; a first frame goes out before the first
        // test.
        startBatchProbe(ids)
        probes.start(ids)
        frame()
        ids.forEach { id ->
            val delay = withContext(Dispatchers.IO) {
                // A config that fails to build counts as -1, which is stored, logged and sent like
                // a measured delay.
                V2rayConfigManager.getV2rayConfig(this@NetBanActivity, id).takeIf { it.status }?.let { SpeedtestUtil.realPing(it.content) } ?: -1L
            }
            MmkvManager.encodeServerTestDelayMillis(id, delay)
            NetBanLog.add("probe_result", delay)
            probes.record(id, delay)
            frame()
        }
    }

    /**
     * Sends the probe version, the reset id list or null, and the changed delays.
     */
    private fun frame() = probes.drain().let { js("probe", it.version, it.reset?.let(::JSONArray), JSONObject(it.changes)) }

    fun sharedConfig(id: String) = AngConfigManager.shareConfig(id)

    fun shareText(title: String, text: String) {
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), title))
    }

    private fun open(url: String) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    private fun commerceError(error: Exception) {
        // The code comes from a NetBanControlException or a purchase Failure, else request_failed;
        // it picks the toast text in the current language.
        val code = (error as? NetBanControlException)?.code ?: (error as? NetBanPurchaseInstaller.Failure)?.code ?: "request_failed"
        NetBanLog.add("commerce_failed")
        NetBanCommerceMessages.message(code).let { toast(tr(it.first, it.second)) }
    }

    /** Writes a setting under NetBanPreferences' keys. */
    private fun setting(key: String, value: Any?) {
        // An unknown key, a dns mode not in dnsModes, a non-https URL (empty clears it) or a
        // non-array package list returns early: nothing is written and no restart is sent.
        when {
            key in NetBanPreferences.booleans -> MmkvManager.encodeSettings(NetBanPreferences.booleans.getValue(key), value == true)
            key == "language" -> MmkvManager.encodeSettings("pref_language", value.toString())
            key == "theme" -> MmkvManager.encodeSettings(NetBanPreferences.THEME, value.toString())
            key == "dnsMode" -> MmkvManager.encodeSettings("pref_remote_dns", NetBanPreferences.dnsModes[value.toString()] ?: return)
            key == "supportUrl" -> MmkvManager.encodeSettings(NetBanPreferences.SUPPORT, value.toString().takeIf { it.isEmpty() || NetBanPreferences.validHttps(it) } ?: return)
            key == "freeSource" -> MmkvManager.encodeSettings(NetBanPreferences.FREE_SOURCE, value.toString().takeIf { it.isEmpty() || NetBanPreferences.validHttps(it) } ?: return)
            key == "appPackages" -> MmkvManager.encodeSettings("pref_per_app_proxy_set", (value as? JSONArray)?.let { a -> (0 until a.length()).map(a::getString).toSet() } ?: return)
            key == "startOnBoot" -> MmkvManager.encodeStartOnBoot(value == true)
            // Runs push registration again with the new switch, then publishes.
            key == "notices" -> { NetBanNotices.setEnabled(this, value == true); scope.launch { NetBanPush.ensure(this@NetBanActivity, true); publish() } }
            else -> return
        }
        // Only keys that change the running config restart it, and only while connected; the
        // service's receiver then stops and starts the core again.
        if (running && key in setOf("sniffing", "routeOnly", "localDns", "fakeDns", "fragment", "ipv6", "dnsMode", "perApp", "bypassApps", "appPackages"))
            MessageUtil.sendMsg2Service(this, MessageUtil.MSG_STATE_RESTART, "")
    }

    /** One call a job, as the page starts it: NetBan.call(name, json). */
    inner class Bridge {
        @JavascriptInterface
        fun call(name: String, json: String) {
            // Called on a WebView thread, not the main one, so the work is moved onto the scope;
            // invalid JSON becomes an empty object.
            val data = runCatching { JSONObject(json) }.getOrDefault(JSONObject())
            // done tells the page that this call has finished.
            // A failing job is logged as ui_error; the page still gets its state.
            scope.launch { try { run(name, data) } catch (e: Exception) { if (e is CancellationException) throw e; NetBanLog.add("ui_error") } finally { publish(); js("done", name) } }
        }
    }

    internal suspend fun run(name: String, data: JSONObject) {
        // Empty when the call carries no id; an unknown name does nothing, though the state is
        // still published.
        val id = data.optString("id")
        when (name) {
            "refresh" -> runCatching { control.synchronize() }
            "setting" -> setting(data.optString("key"), data.opt("value"))
            "import" -> withContext(Dispatchers.IO) { importConfigResult(data.optString("text"), data.optString("source")) }?.let { (configs, subs) ->
                js("importResult", configs + subs > 0, if (configs + subs > 0) tr("$configs کانفیگ و $subs اشتراک وارد شد.", "Imported $configs configs and $subs subscriptions.")
                    else tr("کانفیگ معتبری پیدا نشد.", "No valid configuration found."))
            }
            "scan" -> scanQrText(data.optString("text"))
            "pickFile" -> startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), PICK_FILE)
            "manual" -> runCatching { withContext(Dispatchers.IO) { importManualProfile(data.optJSONObject("fields") ?: JSONObject()) } }
                .onSuccess { js("manualResult", true, it) }.onFailure { toast(tr("مشخصات سرور معتبر نیست.", "Invalid server details.")) }
            "select" -> { MmkvManager.setSelectServer(id); geo.ensure(id); if (running) MessageUtil.sendMsg2Service(this, MessageUtil.MSG_STATE_RESTART, "") }
            "connect" -> { generation++; security = JSONObject(); geo.ensure(MmkvManager.getSelectServer().orEmpty())
                // Without permission the system dialog opens, and onActivityResult starts the
                // service on RESULT_OK.
                VpnService.prepare(this)?.let { startActivityForResult(it, VPN_PERMISSION) } ?: V2RayServiceManager.startVService(this) }
            "disconnect" -> { generation++; security = JSONObject(); geo.clearConnection(); V2RayServiceManager.stopVService(this) }
            "qr" -> showQrCode(++qrGeneration, id, data.optInt("frame"))
            "share" -> shareProfile(data.optBoolean("qr"), id, data.optInt("chunk"))
            "deletePersonal" -> withContext(Dispatchers.IO) { deleteAllPersonalServers() }
            "freeFetch" -> js("freeResult", withContext(Dispatchers.IO) { countFreeConfigs(data.optString("source"), running) })
            "freeRefresh" -> js("freeResult", refreshFree())
            "freeRestore" -> js("freeResult", withContext(Dispatchers.IO) { restoreDefaultFree() })
            "batch" -> startFreeBatch(data)
            "subsRefresh" -> js("subsResult", withContext(Dispatchers.IO) { refreshSubscriptions(MmkvManager.decodeSubscriptions()) })
            "subInfo" -> js("subInfoResult", withContext(Dispatchers.IO) { refreshSubscriptionInfoResult(id) }.let { JSONArray().put(it.first).put(it.second) })
            "portal" -> NetBanSubscriptionInfo.portal(id)?.let(::open)
            "order" -> try { js("order", createPurchaseOrder(data.optJSONObject("order") ?: JSONObject())) } catch (e: Exception) { commerceError(e) }
            "orderAction" -> try {
                // pay opens the payment URL only when NetBanPaymentUrl.valid accepts it; verify
                // toasts the payment check's status.
                val order = withContext(Dispatchers.IO) { control.orderAction(id, data.optString("action"), data.optJSONObject("extra") ?: JSONObject()) }
                when (data.optString("action")) {
                    "pay" -> order.optString("paymentUrl").takeIf(NetBanPaymentUrl::valid)?.let(::open)
                    "verify" -> NetBanCommerceMessages.paymentStatus(order.optString("paymentCheck")).let { toast(tr(it.first, it.second)) }
                }
            } catch (e: Exception) { commerceError(e) }
            "receipt" -> { pendingReceipt = id; startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), PICK_RECEIPT) }
            "install" -> try {
                val result = withContext(Dispatchers.IO) { installPurchase(id) }
                // An already-installed result logs nothing new but is still reported to the page.
                if (!result.alreadyInstalled) NetBanLog.add("delivery_installed", result.added.toLong())
                js("installResult", result.added, result.alreadyInstalled)
            } catch (e: Exception) { NetBanLog.add("delivery_import_failed"); commerceError(e) }
            "ask" -> runCatching { beginAssistant(data.optString("text"), data.optJSONObject("context") ?: JSONObject()) }
                .onSuccess { withContext(Dispatchers.IO) { sendAssistantReply(it) } }
                .onFailure { toast(tr("پرسش معتبر نیست.", "Invalid question.")) }
            "supportRegister" -> try { withContext(Dispatchers.IO) { registerSupport(data.optJSONObject("details") ?: JSONObject()) } }
                catch (e: Exception) { toast(tr("ثبت مشخصات انجام نشد.", "Could not save your details.") + " " + ((e as? NetBanSupportException)?.code ?: "")) }
            "supportSend" -> { runCatching { supportClient.enqueue(data.optString("text")) }; js("supportResult", withContext(Dispatchers.IO) { syncSupportSucceeded() }) }
            "supportSync" -> js("supportResult", withContext(Dispatchers.IO) { syncSupportSucceeded() })
            "security" -> if (running) {
                // A connect or disconnect while the checks run changes generation, and this result
                // is then dropped.
                val token = generation
                // Published before the slow checks, so the page shows that it is checking.
                security = JSONObject().put("checking", true); publish()
                NetBanLog.add("security_check")
                val result = checkSecurityResult()
                val exit = withContext(Dispatchers.IO) { exitGeoResult() }
                val ping = withContext(Dispatchers.IO) { pingValue() }
                if (token == generation) {
                    security = result.put("ping", ping)
                    exit?.let { geo.connected(MmkvManager.getSelectServer().orEmpty(), it) }
                }
            }
            "dnsTest" -> NetBanDnsState.read()?.takeIf { running }?.let { active ->
                security.put("dns", JSONObject().put("checking", true)); publish()
                // Runs only when DNS state was captured and the core is running; the test gets the
                // current generation and the captured token and mode.
                internalDnsTest(active, generation, active.optString("token"), active.optString("mode"))
            }
            "updateCheck" -> { NetBanLog.add("update_check"); updateInfo = JSONObject().put("apk", fetchApkUpdate() ?: JSONObject.NULL) }
            "updateDownload" -> updateInfo.optJSONObject("apk")?.let { apk ->
                val file = withContext(Dispatchers.IO) { downloadUpdateFile(apk, Ref.LongRef(), this@NetBanActivity.scope) }
                if (file == null) { NetBanLog.add("update_failed"); toast(tr("دریافت به‌روزرسانی انجام نشد.", "Update download failed.")) } else {
                    NetBanLog.add("update_verified")
                    // The APK is opened through this app's FileProvider authority
                    // "<package>.cache", with read permission granted to the handler.
                    startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(FileProvider.getUriForFile(this, "$packageName.cache", file), "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                }
            }
            "notices" -> syncNetBanNotices()
            "noticePermission" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !NetBanNotices.systemAllowed(this))
                // On API 33 and later without permission, the prompt opens and noticePermission
                // runs from onRequestPermissionsResult; otherwise it runs at once.
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), NOTICE_PERMISSION) else noticePermission()
            "apps" -> js("apps", withContext(Dispatchers.IO) { loadApps() })
            "social" -> NetBanSocial.target(control.snapshot().optJSONObject("social"), data.optString("platform"))?.let(::open)
            "bannerDismiss" -> NetBanQuotaAlerts.markBanner(this, id)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // A VPN grant starts the service; picks that come back without a uri are ignored.
        when {
            requestCode == VPN_PERMISSION && resultCode == RESULT_OK -> V2RayServiceManager.startVService(this)
            requestCode == PICK_FILE && uri != null -> scope.launch { copyPickedFile(uri) }
            requestCode == PICK_RECEIPT && uri != null -> scope.launch {
                // Receipt upload errors get the commerce toast; the state is published either way.
                try { withContext(Dispatchers.IO) { uploadReceiptJson(uri, pendingReceipt) } } catch (e: Exception) { commerceError(e) }
                publish()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // noticePermission runs whether or not the user granted the permission.
        if (requestCode == NOTICE_PERMISSION) scope.launch { noticePermission() }
    }

    /**
     * Request codes shared by startActivityForResult, requestPermissions and the two result
     * callbacks.
     */
    companion object {
        const val VPN_PERMISSION = 1
        const val PICK_FILE = 2
        const val PICK_RECEIPT = 3
        const val NOTICE_PERMISSION = 4
    }
}
