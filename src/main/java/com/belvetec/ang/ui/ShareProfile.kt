/*
 * Shares a profile as plain text or as a PNG of one QR chunk through the system chooser. The text
 * is built on the Default dispatcher and the file is written on IO, and blank text stops sharing
 * silently.
 */
package com.belvetec.ang.ui

import android.content.ClipData
import android.content.Intent
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NetBanActivity.shareProfile(qr: Boolean, id: String, chunk: Int) {
    val text = withContext(Dispatchers.Default) { shareProfileText(id) }
    if (text.isBlank()) return
    if (!qr) return shareText("NetBan", text)
    val file = withContext(Dispatchers.IO) { writeQrFile(text, chunk) }
    // A null file means the chunk had no frame, or encoding or writing failed.
    if (file == null) return toast(tr(
        "کانفیگ برای QR بزرگ است؛ از اشتراک متن استفاده کن.",
        "Configuration is too large for QR. Share it as text."))
    val uri = FileProvider.getUriForFile(this, "$packageName.cache", file)
    try {
        val intent = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri)
        intent.clipData = ClipData.newRawUri("NetBan QR", uri)
        // The read grant plus clipData let the receiving app open the content URI.
        startActivity(Intent.createChooser(intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "NetBan QR"))
    } catch (_: Exception) {
        toast(tr("اشتراک‌گذاری ممکن نشد.", "Could not open sharing."))
    }
}
