/*
 * Registers support details over the current connection to the conversation endpoint. On any
 * failure other than a 4xx NetBanSupportException, it retries once through
 * NetBanControl.connection with the flag set.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.netban.NetBanControl
import com.belvetec.ang.netban.NetBanSupportException
import org.json.JSONObject

internal suspend fun NetBanActivity.registerSupport(details: JSONObject) {
    val primary = "https://api.service.example/api/conversation"
    try {
        supportClient.register(details) { currentConnection(primary) }
    } catch (e: Exception) {
        if (e is NetBanSupportException && e.status in 400..499) throw e
        supportClient.register(details) {
            NetBanControl.connection(primary, true)
        }
    }
}
