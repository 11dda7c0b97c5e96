/*
 * Keeps push notifications working by fetching a Firebase client config from a remote endpoint,
 * setting up the default FirebaseApp from it, registering the token and subscribing to a news
 * topic for the current language. The fetched config is stored in a private preferences file, so
 * restore can rebuild the FirebaseApp at startup without the network. ensure records its outcome
 * as a status string, which status reads back and which also sets ensure's own retry interval. A
 * shared atomic flag stops ensure calls from overlapping, and disable removes topic subscriptions
 * and turns off auto-init.
 */
package com.belvetec.ang.netban

import android.content.Context
import android.os.Build
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import com.belvetec.ang.handler.NetBanPreferences
import java.net.HttpURLConnection
import java.net.ProxySelector
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object NetBanPush {
    const val CHANGED = "app.madar.vpn.NOTICES_UPDATED"
    /**
     * Set by ensure before any work and cleared in its finally block, so at most one refresh runs
     * at a time.
     */
    private val busy = AtomicBoolean(false)

    private fun prefs(context: Context) = context.getSharedPreferences("netban-push-state", Context.MODE_PRIVATE)

    private fun installProxy() {
        runCatching {
            val current = ProxySelector.getDefault()
            // The type check stops repeated calls from wrapping the wrapper again. The previous
            // default is passed in, and the port lambda gives null when the port is missing or
            // outside 1..65535, for example 0.
            if (current !is NetBanFirebaseProxySelector) {
                ProxySelector.setDefault(NetBanFirebaseProxySelector({ NetBanDnsState.read()?.optInt("socksPort")?.takeIf { it in 1..65535 } }, current))
            }
        }
    }

    fun restore(context: Context) {
        installProxy()
        runCatching {
            // With no stored config this returns quietly. A parse error or a package mismatch is
            // swallowed by runCatching, which leaves Firebase uninitialized.
            val config = JSONObject(prefs(context).getString("client", null) ?: return@runCatching)
            require(config.getString("packageName") == context.packageName)
            // It only initializes when no default app exists, so it never clashes with one ensure
            // already created.
            if (FirebaseApp.getApps(context).none { it.name == FirebaseApp.DEFAULT_APP_NAME }) FirebaseApp.initializeApp(context, options(config))
        }
    }

    private fun options(config: JSONObject) = FirebaseOptions.Builder()
        .setApplicationId(config.getString("appId"))
        .setProjectId(config.getString("projectId"))
        .setGcmSenderId(config.getString("senderId"))
        .setApiKey(config.getString("apiKey"))
        .build()

    /**
     * Gives "checking" when nothing has been stored yet.
     */
    fun status(context: Context) = prefs(context).getString("status", "checking").orEmpty()

    suspend fun ensure(context: Context, force: Boolean = false) = withContext(Dispatchers.IO) {
        if (!NetBanNotices.enabled(context)) {
            disable(context)
            return@withContext
        }
        if (!NetBanNotices.systemAllowed(context)) {
            prefs(context).edit().putString("status", "permission").apply()
            return@withContext
        }
        val state = prefs(context)
        val language = if (NetBanPreferences.english()) "en" else "fa"
        // A "ready" status rechecks every 10 minutes and any other status every 30 seconds.
        val interval = if (state.getString("status", "") == "ready") 600_000L else 30_000L
        // If status is ready, the last check was 5 minutes ago and the language is unchanged, this
        // returns. If the language changed from fa to en, it runs anyway.
        if (!force && System.currentTimeMillis() - state.getLong("checked", 0L) < interval && state.getString("language", "") == language) return@withContext
        // A second caller returns at once and does not wait for the running refresh.
        if (!busy.compareAndSet(false, true)) return@withContext
        try {
            // The timestamp is written before the network call, so a failed attempt still counts
            // toward the throttle.
            state.edit().putLong("checked", System.currentTimeMillis()).putString("language", language).putString("status", "checking").apply()
            var body: JSONObject? = null
            // Try the non-direct route first, then fall back to a direct connection.
            for (direct in listOf(false, true)) {
                var connection: HttpURLConnection? = null
                try {
                    connection = NetBanControl.connection("https://api.service.example/api/push/config", direct)
                    connection.connectTimeout = 5_000
                    connection.readTimeout = 7_000
                    connection.instanceFollowRedirects = false
                    connection.useCaches = false
                    connection.setRequestProperty("User-Agent", "NetBan/0.5.2")
                    check(connection.responseCode == 200)
                    // The response body is capped at 16,000 bytes by readBytesLimited.
                    body = JSONObject(String(connection.inputStream.use { it.readBytesLimited(16_000) }))
                    break
                } catch (error: Exception) {
                    // Only a failure of the direct attempt ends the loop, and the outer catch then
                    // records "unavailable".
                    if (direct) throw error
                } finally {
                    connection?.disconnect()
                }
            }
            val reply = checkNotNull(body)
            if (!reply.optBoolean("configured")) {
                state.edit().putString("status", "unconfigured").apply()
                return@withContext
            }
            val config = reply.getJSONObject("config")
            require(config.getString("packageName") == context.packageName)
            // commit writes synchronously, so the config is saved before Firebase is touched and
            // restore can use it even if a later step fails.
            state.edit().putString("client", config.toString()).commit()
            val options = options(config)
            var app = FirebaseApp.getApps(context).firstOrNull { it.name == FirebaseApp.DEFAULT_APP_NAME }
            // FirebaseApp options cannot be changed in place, so an app with any differing
            // identifier is deleted and rebuilt from the new config.
            if (app != null && (
                    app.options.applicationId != options.applicationId ||
                        app.options.projectId != options.projectId ||
                        app.options.apiKey != options.apiKey ||
                        app.options.gcmSenderId != options.gcmSenderId
                    )) {
                app.delete()
                app = null
            }
            if (app == null) FirebaseApp.initializeApp(context, options)
            // Calling it again does nothing when the wrapper is already the default.
            installProxy()
            val messaging = FirebaseMessaging.getInstance()
            messaging.setAutoInitEnabled(true)
            // A failure to get or register the token does not fail ensure. A failed or timed-out
            // topic subscription below does fail it and leads to "unavailable".
            runCatching {
                val token = Tasks.await(messaging.token, 15, TimeUnit.SECONDS)
                NetBanControl(context).registerPushToken(token)
            }
            Tasks.await(messaging.subscribeToTopic("netban_news_$language"), 15, TimeUnit.SECONDS)
            // Leaving the other language's topic is not awaited.
            messaging.unsubscribeFromTopic("netban_news_${if (language == "fa") "en" else "fa"}")
            // "server_pending" keeps the 30-second retry interval.
            state.edit().putString("status", if (reply.optBoolean("serverReady")) "ready" else "server_pending").apply()
        } catch (_: Exception) {
            state.edit().putString("status", "unavailable").apply()
        } finally {
            busy.set(false)
        }
    }

    fun disable(context: Context) {
        NetBanControlWorker.unregister(context)
        runCatching {
            // FirebaseMessaging is only used when a default app exists.
            if (FirebaseApp.getApps(context).any { it.name == FirebaseApp.DEFAULT_APP_NAME }) {
                val messaging = FirebaseMessaging.getInstance()
                messaging.unsubscribeFromTopic("netban_news_fa")
                messaging.unsubscribeFromTopic("netban_news_en")
                messaging.setAutoInitEnabled(false)
            }
        }
        prefs(context).edit().putString("status", "disabled").apply()
    }

    fun scheduleRefresh(context: Context) {
        val work = OneTimeWorkRequest.Builder(NetBanNoticeWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .apply { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST) }
            .build()
        // KEEP leaves a pending refresh in place, so repeated calls collapse into one job. On
        // Android S and later the job is expedited, and it runs as normal work once the expedited
        // quota is used up.
        WorkManager.getInstance(context).enqueueUniqueWork("netban-push-refresh", ExistingWorkPolicy.KEEP, work)
    }
}
