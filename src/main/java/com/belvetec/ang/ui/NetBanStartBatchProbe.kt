/*
 * Logs a probe start with the id count, then clears the stored delay results for those ids.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.netban.NetBanLog

internal fun NetBanActivity.startBatchProbe(ids: List<String>) {
    NetBanLog.add("probe_start", ids.size.toLong())
    MmkvManager.clearAllTestDelayResults(ids)
}
