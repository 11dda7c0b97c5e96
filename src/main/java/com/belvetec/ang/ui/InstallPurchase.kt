/*
 * Installs a purchased order's configuration by passing NetBanPurchaseInstaller the order id, a
 * display title in the current language and a fetch step that logs its outcome.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.handler.NetBanPreferences
import com.belvetec.ang.netban.NetBanControlException
import com.belvetec.ang.netban.NetBanLog
import com.belvetec.ang.netban.NetBanPurchaseInstaller

/**
 * control.orders() runs on the caller's thread; run calls this function inside Dispatchers.IO.
 */
internal suspend fun NetBanActivity.installPurchase(id: String): NetBanPurchaseInstaller.Result {
    // Order lookup is by exact id; a missing order, title or blank title falls back to the
    // "NetBan" label.
    val order = control.orders().let { orders ->
        (0 until orders.length())
            .map { orders.getJSONObject(it) }
            .firstOrNull { it.optString("id") == id }
    }
    return NetBanPurchaseInstaller.install(
        id,
        order?.optString(if (NetBanPreferences.english()) "titleEn" else "titleFa").orEmpty().ifBlank { "NetBan" },
        {
            try {
                control.configuration(id).also {
                    NetBanLog.add("delivery_received")
                }
            } catch (error: NetBanControlException) {
                // A control error is logged with its status and rethrown unchanged.
                NetBanLog.add("delivery_fetch_failed", error.status.toLong())
                throw error
            } catch (_: Exception) {
                // Any other failure is logged with 0 and replaced by a NetBanControlException
                // built from "delivery_fetch_failed" and 0, so the caller only sees control
                // errors.
                NetBanLog.add("delivery_fetch_failed", 0L)
                throw NetBanControlException("delivery_fetch_failed", 0)
            }
        },
        PurchaseStore()
    )
}
