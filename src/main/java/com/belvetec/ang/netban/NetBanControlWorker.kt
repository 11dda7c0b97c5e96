/*
 * Runs push-driven account work in the background. receive parses a push payload, may notify at
 * once, and queues a worker run keyed by the event id, while register and unregister queue one
 * shared registration run. doWork either changes the push token registration or synchronizes the
 * data families picked by the event kind, refreshes support conversations for support events,
 * broadcasts a change and may notify. show keeps a seen-id set in shared preferences that both
 * paths consult.
 */
package com.belvetec.ang.netban

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.belvetec.ang.R
import com.belvetec.ang.handler.NetBanPreferences
import com.belvetec.ang.ui.NetBanActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Handles push registration and syncs NetBan account data after push events. */
class NetBanControlWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val app = applicationContext
        return@withContext try {
            val client = NetBanControl(app)
            // The unregister request is handled before the enabled check, and the token is dropped
            // only when notices are now disabled; otherwise the run succeeds with nothing done.
            if (inputData.getBoolean("unregister", false)) {
                if (!NetBanNotices.enabled(app)) client.unregisterPushToken()
                return@withContext Result.success()
            }
            // With notices disabled, token registration and syncs are skipped and the run still
            // counts as a success.
            if (!NetBanNotices.enabled(app)) return@withContext Result.success()
            inputData.getString("token")?.let { token ->
                client.registerPushToken(token)
                return@withContext Result.success()
            }
            val kind = inputData.getString("kind")
            // support syncs no families, orders and quota sync only personal, and any other kind,
            // including a null kind, syncs catalog, personal and free.
            val families = when (kind) {
                "support" -> emptySet()
                "orders" -> setOf("personal")
                "quota" -> setOf("personal")
                else -> setOf("catalog", "personal", "free")
            }
            client.synchronize(families)
            if (kind == "support") {
                val support = NetBanSupport(app)
                // If the first support sync throws, it is tried once more with true passed to
                // connection; a second exception reaches the outer catch and retries the whole
                // run.
                try {
                    support.sync { NetBanControl.connection("https://api.service.example/api/conversation") }
                } catch (e: Exception) {
                    support.sync { NetBanControl.connection("https://api.service.example/api/conversation", true) }
                }
            }
            // This runs for every kind once synchronization has finished.
            NetBanQuotaAlerts.showPending(app, client.orders())
            // Tell the UI that fresh data is available.
            val eventKind = kind.orEmpty()
            val eventId = inputData.getString("eventId").orEmpty()
            // setPackage limits delivery of the broadcast to this app's own package.
            app.sendBroadcast(Intent(NetBanPush.CHANGED).setPackage(app.packageName)
                .putExtra("control_kind", eventKind))
            // A system notification is shown only while the app is not in the foreground;
            // the UI receives the update through NOTICES_UPDATED.
            if (!NetBanNotices.foreground && NetBanNotices.systemAllowed(app) &&
                eventKind in setOf("support", "orders") && eventId.isNotBlank()
            ) show(app, eventKind, eventId)
            Result.success()
        } catch (e: Exception) {
            // runAttemptCount starts at 0, so the first three failures retry and the fourth ends
            // as failure.
            if (runAttemptCount < 3) Result.retry() else Result.failure()
        }
    }

    companion object {
        private const val CHANNEL = "netban_account"
        private fun enqueue(context: Context, key: String, data: Data) {
            val request = OneTimeWorkRequestBuilder<NetBanControlWorker>()
                .setInputData(data)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .apply {
                    // Request expedited execution only on Android 12 and newer.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // When expedited quota is used up, the request runs as ordinary work
                        // instead of being rejected.
                        setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    }
                }
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(
                "netban-control-$key",
                if (key == "registration") ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
                request
            )
        }

        /**
         * register and unregister share the registration key, so the latest of them is the one
         * that runs.
         */
        fun register(context: Context, token: String) = enqueue(context, "registration", workDataOf("token" to token))
        fun unregister(context: Context) = enqueue(context, "registration", workDataOf("unregister" to true))

        fun receive(context: Context, data: Map<String, String>) {
            // A payload that parses to null is ignored and queues nothing.
            val event = NetBanControlEvent.parse(data) ?: return
            val (kind, id) = event
            // An immediate notice needs notices enabled, the app in the background and system
            // permission; a quota event also needs an order number, and a private event never
            // notifies here.
            if (NetBanNotices.enabled(context) && !NetBanNotices.foreground && NetBanNotices.systemAllowed(context)) {
                if (kind == "quota") event.orderNumber?.let { NetBanQuotaAlerts.show(context, id, it) }
                else if (kind != "private") show(context, kind, id)             }
            // The run is queued whatever the notification outcome; doWork repeats the enabled
            // check itself.
            enqueue(context, id, workDataOf("kind" to kind, "eventId" to id))
        }

        private fun show(context: Context, kind: String, id: String) {
            val marker = context.getSharedPreferences("netban-control-alerts", Context.MODE_PRIVATE)
            val seen = marker.recentIds("seen")
            // Each event id notifies at most once, whether shown from receive or later by the
            // worker. The stored ids are copied before editing and trimmed to the newest 300.
            if (!seen.add(id)) return
            marker.edit().putRecentIds(seen, 300).apply()
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Notification channels exist only on Android 8 and newer, and creating an existing
            // channel id again on each call is allowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL,
                        NetBanPreferences.text("پیام‌ها و سفارش‌های NetBan", "NetBan messages and orders"),
                        NotificationManager.IMPORTANCE_HIGH
                    )
                )
            }
            // Request codes 9501 for support and 9502 otherwise keep the two kinds' intents apart,
            // and FLAG_UPDATE_CURRENT refreshes the open_control extra.
            val pending = PendingIntent.getActivity(
                context,
                if (kind == "support") 9501 else 9502,
                Intent(context, NetBanActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("open_control", kind),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val title = if (kind == "support") NetBanPreferences.text("پاسخ تازهٔ پشتیبانی", "New support reply")
                else NetBanPreferences.text("وضعیت سفارش به‌روز شد", "Order status updated")
            // The tag and id are derived from the kind alone, so a newer event of the same kind
            // replaces the earlier notification rather than adding another.
            manager.notify("netban-control-$kind", if (kind == "support") 9501 else 9502,
                NotificationCompat.Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setContentTitle(title)
                    .setContentText(NetBanPreferences.text("برای مشاهده، NetBan را باز کن.", "Open NetBan to view it."))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    .setAutoCancel(true)
                    .setContentIntent(pending)
                    .build())
        }
    }
}
