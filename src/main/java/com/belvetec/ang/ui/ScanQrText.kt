/*
 * Passes scanned QR text to qrCollector on the Default dispatcher. A completed text goes to js as
 * "scanResult"; otherwise a toast shows how many parts were received. Any exception shows an
 * invalid-QR toast.
 */
package com.belvetec.ang.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NetBanActivity.scanQrText(text: String) {
    try {
        val state = withContext(Dispatchers.Default) { qrCollector.accept(text) }
        state.text?.let { js("scanResult", it); return }
        toast(
            tr(
                "بخش ${state.received} از ${state.total} دریافت شد؛ QR بعدی را اسکن کن.",
                "Received ${state.received} of ${state.total}. Scan the next QR.",
            ),
        )
    } catch (e: Exception) {
        toast(tr("QR نامعتبر یا ناقص است.", "Invalid or incomplete QR."))
    }
}
