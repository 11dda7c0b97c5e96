/*
 * Feeds the trimmed text to qrCollector and, once the scan yields a payload, batch-imports it and
 * returns the result pair; it returns null while parts are missing, or 0 to 0 on any exception.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.netban.NetBanImport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NetBanActivity.importConfigResult(content: String, source: String): Pair<Int, Int>? = try {
    val trimmed = content.trim()
    val scan = qrCollector.accept(trimmed)
    val payload = scan.text
    if (payload == null) {
        withContext(Dispatchers.Main) { reportScanProgress(scan) }
        null
    } else {
        // An "http" source passes the payload through NetBanImport.httpHint instead of trimming
        // it.
        AngConfigManager.importBatchConfig(
            if (source == "http") NetBanImport.httpHint(payload) else payload.trim(),
            "",
            true
        )
    }
} catch (_: Exception) {
    0 to 0
}
