package com.belvetec.ang.ui

import com.belvetec.ang.netban.NetBanQr

/**
 * Calls js with "importResult", false and a tr-chosen message giving the received and total QR
 * part counts.
 */
internal suspend fun NetBanActivity.reportScanProgress(scan: NetBanQr.Scan) {
    js("importResult", false, tr(
        "${scan.received} از ${scan.total} بخش دریافت شد؛ QR بعدی را اسکن کن.",
        "Received ${scan.received} of ${scan.total} parts. Scan the next QR."
    ))
}
