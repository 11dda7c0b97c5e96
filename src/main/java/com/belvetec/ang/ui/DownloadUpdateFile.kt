/*
 * Downloads an update file through NetBanUpdater, posting progress to the UI at most once per 400
 * ms, and returns null on any failure.
 */
package com.belvetec.ang.ui

import android.os.SystemClock
import com.belvetec.ang.netban.NetBanUpdater
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import org.json.JSONObject

internal suspend fun NetBanActivity.downloadUpdateFile(apk: JSONObject, last: Ref.LongRef, scope: CoroutineScope): File? = try {
    // The trailing lambda reports cancellation once the scope is no longer active.
    NetBanUpdater(this, CurrentConnectionRef(this)).download(apk, { downloaded, total ->
        if (SystemClock.elapsedRealtime() - last.element > 400) {
            // The caller holds last, so the 400 ms throttle persists across callbacks; stamping
            // before posting keeps it from firing again.
            last.element = SystemClock.elapsedRealtime()
            runOnUiThread {
                // Percentage, e.g. 5 of 20 units downloaded gives 25.
                updateInfo.put("progress", (downloaded * 100 / total).toInt())
                publish()
            }
        }
    }) { !scope.isActive }
} catch (_: Exception) {
    // Any download failure returns null.
    null
}
