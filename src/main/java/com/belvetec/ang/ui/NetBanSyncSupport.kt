/*
 * Reports whether the support conversation synced. It returns false only when the attempt over the
 * current connection and the attempt over NetBanControl's connection both throw.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.netban.NetBanControl

internal fun NetBanActivity.syncSupportSucceeded(): Boolean {
    return try {
        // If the current connection fails, retry through NetBanControl's own connection.
        supportClient.sync { currentConnection("https://api.support-host.example/api/conversation") }
        true
    } catch (_: Exception) {
        try {
            supportClient.sync {
                NetBanControl.connection("https://api.support-host.example/api/conversation", true)
            }
            true
        } catch (_: Exception) {
            false
        }
    }
}
