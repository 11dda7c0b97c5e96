package com.belvetec.ang.netban

import android.content.Context
import android.os.Build
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

class NetBanDiagnostics(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val prefs = applicationContext.getSharedPreferences("netban-diagnostics", Context.MODE_PRIVATE)
        val sent = prefs.recentIds("sent")
        val events = JSONArray()
        val keys = mutableListOf<String>()
        val allowed = setOf("app_crash", "ui_error", "connect_failed", "health_failed", "free_failed", "delivery_fetch_failed", "delivery_import_failed", "commerce_failed", "update_failed")
        val source = NetBanLog.read()
        val now = System.currentTimeMillis()
        for (i in 0 until source.length()) {
            val event = source.getJSONObject(i)
            // Only allowed events from the last seven days are reported.
            if (event.optString("event") !in allowed || now - event.optLong("at") !in 0..604_800_000L) continue
            val digest = MessageDigest.getInstance("SHA-256").digest(event.toString().toByteArray())
            val key = digest.joinToString("") { "%02x".format(it) }
            if (key in sent) continue
            events.put(JSONObject().put("id", key).put("code", event.getString("event")).put("at", event.getLong("at")).put("version", "6.9").put("platform", "android-${Build.VERSION.SDK_INT}").also { value -> if (event.has("value")) value.put("value", event.getLong("value")) })
            keys += key
            if (events.length() == 20) break
        }
        if (events.length() == 0) return@withContext Result.success()
        try {
            NetBanControl(applicationContext).diagnostics(events)
            sent += keys
            prefs.edit().putRecentIds(sent, 400).apply()
            Result.success()
        } catch (failure: Exception) {
            if (runAttemptCount < 2) Result.retry() else Result.failure()
        }
    }

    companion object {
        fun schedule(context: Context) {
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val work = WorkManager.getInstance(context)
            work.enqueueUniquePeriodicWork("netban-diagnostics", ExistingPeriodicWorkPolicy.KEEP, PeriodicWorkRequest.Builder(NetBanDiagnostics::class.java, 1, TimeUnit.HOURS).setConstraints(constraints).build())
            work.enqueueUniqueWork("netban-diagnostics-open", ExistingWorkPolicy.KEEP, OneTimeWorkRequest.Builder(NetBanDiagnostics::class.java).setConstraints(constraints).build())
        }
    }
}
