/*
 * Raises a one-time warning for each order whose subscription data has run low. In the foreground,
 * takeBanner builds a bilingual banner for the first eligible order and markBanner records it once
 * dismissed. In the background, showPending posts a notification per eligible order through show.
 * Both paths share one persisted list of seen alert ids, so an alert surfaces only once whichever
 * way it appears.
 */
package com.belvetec.ang.netban

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.belvetec.ang.R
import com.belvetec.ang.handler.NetBanPreferences
import com.belvetec.ang.ui.NetBanActivity
import org.json.JSONArray
import org.json.JSONObject

object NetBanQuotaAlerts {
    private const val CHANNEL = "netban_quota"
    /**
     * Ids are 'quota:' plus a 36-character order id, which group 1 captures.
     */
    private val idPattern = Regex("quota:([a-f0-9-]{36})")

    fun body(number: Int, english: Boolean) = if (english)
        "Order #$number: Your remaining data has reached 1 GB or less. Please renew or buy a new subscription to avoid losing your connection."
    else
        "شماره سفارش: $number\nحجم شما به کمتر از یک گیگ رسیده؛ لطفاً جهت تمدید یا خرید اشتراک جدید اقدام کنید تا اتصال شما قطع نشود."

    private fun prefs(context: Context) = context.getSharedPreferences("netban-quota-alerts", Context.MODE_PRIVATE)

    // Alert ids that were already shown as a notification or dismissed as a banner, oldest first.
    private fun ids(context: Context) = prefs(context).recentIds("seen")

    @Synchronized private fun seen(context: Context, id: String) = id in ids(context)

    @Synchronized private fun mark(context: Context, id: String) {
        val updated = ids(context).apply { add(id) }
        // commit writes synchronously, so the id is stored before the lock is released; 500 is
        // passed as the limit for the stored list.
        prefs(context).edit().putRecentIds(updated, 500).commit()
    }

    @Synchronized fun takeBanner(context: Context, orders: JSONArray): JSONObject? {
        // Banners are offered only while the app is visible.
        if (!NetBanNotices.enabled(context) || !NetBanNotices.foreground) return null
        for (index in 0 until orders.length()) {
            val order = orders.optJSONObject(index) ?: continue
            // A missing expires reads as 0 and is skipped like an expired order.
            if (order.optLong("expires") <= System.currentTimeMillis()) continue
            val alert = order.optJSONObject("quotaAlert") ?: continue
            val id = alert.optString("id")
            val number = order.optInt("number")
            // Order numbers must have six digits: 123456 passes, 99999 does not.
            if (!id.matches(idPattern) || number !in 100000..999999 || seen(context, id)) continue
            // Returned without marking, so the same banner comes back until markBanner is called.
            return JSONObject()
                .put("id", id).put("orderId", id.removePrefix("quota:"))
                .put("titleFa", "هشدار حجم اشتراک").put("titleEn", "Low subscription data")
                .put("bodyFa", body(number, false)).put("bodyEn", body(number, true))
                .put("published", alert.optLong("created"))
        }
        return null
    }

    fun markBanner(context: Context, id: String) { if (id.matches(idPattern)) mark(context, id) }

    @Synchronized fun show(context: Context, id: String, number: Int) {
        // Bails out on a malformed id; the captured order id is what the activity is asked to
        // open.
        val orderId = idPattern.matchEntire(id)?.groupValues?.get(1) ?: return
        if (number !in 100000..999999 || seen(context, id) || !NetBanNotices.enabled(context) ||
            !NetBanNotices.systemAllowed(context)) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            // Creating an existing channel again changes nothing, so this runs on every call.
            manager.createNotificationChannel(NotificationChannel(CHANNEL, NetBanPreferences.text("هشدار حجم اشتراک", "Subscription data warnings"), NotificationManager.IMPORTANCE_HIGH))
        val intent = Intent(context, NetBanActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("open_order", orderId)
        val pending = PendingIntent.getActivity(
            context,
            id.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val text = body(number, NetBanPreferences.english())
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_name)
            .setContentTitle(NetBanPreferences.text("هشدار حجم اشتراک", "Low subscription data"))
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        // Tag and id both derive from the alert id, so reposting one alert replaces its
        // notification; mark then blocks repeats.
        manager.notify(id, id.hashCode(), notification)
        mark(context, id)
    }

    fun showPending(context: Context, orders: JSONArray) {
        // In the foreground the banner path handles alerts instead.
        if (NetBanNotices.foreground) return
        for (index in 0 until orders.length()) {
            val order = orders.optJSONObject(index) ?: continue
            if (order.optLong("expires") <= System.currentTimeMillis()) continue
            // A quotaAlert without id yields an empty string, which show rejects by pattern.
            val id = order.optJSONObject("quotaAlert")?.optString("id") ?: continue
            show(context, id, order.optInt("number"))
        }
    }
}
