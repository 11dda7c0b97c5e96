/*
 * Encodes one chunk of the text's QR frames into a PNG in the cache share folder, returning null
 * on any failure.
 */
package com.belvetec.ang.ui

import android.graphics.Bitmap
import com.belvetec.ang.netban.NetBanQr
import com.belvetec.ang.util.QRCodeDecoder
import java.io.File
import java.io.FileOutputStream

internal suspend fun NetBanActivity.writeQrFile(text: String, chunk: Int): File? = try {
    val frame = NetBanQr.frames(text).getOrNull(chunk) ?: return null
    val bitmap = QRCodeDecoder.createQRCode(frame) ?: return null
    // The name is fixed, so each call overwrites the previous shared image.
    val file = File(cacheDir, "share/NetBan-QR.png")
    file.parentFile?.mkdirs()
    FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    bitmap.recycle()
    file
} catch (_: Exception) { null }
