/*
 * Runs an update check on the IO dispatcher over the activity's current connection, turning any
 * exception into a null result.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.netban.NetBanUpdater
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun NetBanActivity.fetchApkUpdate(): JSONObject? = withContext(Dispatchers.IO) {
    try {
        NetBanUpdater(this@fetchApkUpdate) { url -> currentConnection(url) }.check()
    } catch (_: Exception) {
        null
    }
}
