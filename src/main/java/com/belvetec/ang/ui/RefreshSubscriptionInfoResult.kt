/*
 * Adds a control usage refresh on top of the legacy info refresh for "order:" ids: a returned
 * usage object counts as one more success, and a thrown error counts as one more failure.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.netban.NetBanSubscriptionInfo

// Returns (refreshed, failed) counts for the subscription info refresh.
suspend fun NetBanActivity.refreshSubscriptionInfoResult(
    id: String,
): Pair<Int, Int> {
    val legacy = runCatching { NetBanSubscriptionInfo.refresh(id) }
        .getOrDefault(0 to 0)
    if (!id.startsWith("order:")) return legacy
    val usage = runCatching {
        control.refreshUsage(id.removePrefix("order:"))
    }
    return when {
        usage.getOrNull()?.optJSONObject("usage") != null ->
            legacy.first + 1 to legacy.second
        usage.isFailure ->
            legacy.first to legacy.second + 1
        else -> legacy
    }
}
