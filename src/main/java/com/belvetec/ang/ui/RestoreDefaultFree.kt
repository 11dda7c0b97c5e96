/*
 * Deletes the servers in the free group and resets the seed flag before calling seedFreeServers.
 * It then blanks the managed free revision and returns the result of that write.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.NetBanPreferences

suspend fun NetBanActivity.restoreDefaultFree(): Boolean {
    MmkvManager.decodeServerList()
        .filter { MmkvManager.decodeServerConfig(it)?.subscriptionId == NetBanPreferences.FREE_ID }
        .forEach(MmkvManager::removeServer)
    MmkvManager.encodeSettings("netban_seed_v3", false)
    seedFreeServers()
    return MmkvManager.encodeSettings("netban_managed_free_revision", "")
}
