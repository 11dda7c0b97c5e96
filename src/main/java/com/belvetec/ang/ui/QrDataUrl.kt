/*
 * Encodes the chosen QR frame as a bitmap, compresses it to PNG and returns it as an inline base64
 * data URL.
 */
package com.belvetec.ang.ui

import android.graphics.Bitmap
import android.util.Base64
import com.belvetec.ang.util.QRCodeDecoder
import java.io.ByteArrayOutputStream

internal suspend fun qrDataUrl(frames: List<String>, index: Int): String {
    // Throws when encoding yields null; index must lie within frames.
    val bitmap = QRCodeDecoder.createQRCode(frames[index]) ?: error("QR encode")
    val stream = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
    bitmap.recycle()
    return "data:image/png;base64," + Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
}
