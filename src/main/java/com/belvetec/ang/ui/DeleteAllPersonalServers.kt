/*
 * Clears non-free servers and subscriptions from MMKV storage, then repairs the selected server if
 * it became blank.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.NetBanPreferences

// Removes every server and subscription except the free ones.
internal suspend fun deleteAllPersonalServers() {
    // A server whose config fails to decode counts as personal, since null never equals FREE_ID.
    val personal = MmkvManager.decodeServerList().filter { guid ->
        MmkvManager.decodeServerConfig(guid)?.subscriptionId != NetBanPreferences.FREE_ID
    }.toSet()
    MmkvManager.removeServers(personal)
    MmkvManager.decodeSubscriptions().filterNot { it.first == NetBanPreferences.FREE_ID }.forEach {
        MmkvManager.removeSubscription(it.first)
    }
    if (MmkvManager.getSelectServer().isNullOrBlank()) {
        // Falls back to the first remaining server, or an empty string when none are left.
        MmkvManager.setSelectServer(MmkvManager.decodeServerList().firstOrNull().orEmpty())
    }
}
