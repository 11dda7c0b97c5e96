package com.belvetec.ang.util

import android.graphics.Bitmap
import android.graphics.Color
import com.belvetec.ang.netban.NetBanQr

object QRCodeDecoder {
    /** The QR image of text, built from NetBanQr.matrix (which checks it reads back); null on failure. */
    fun createQRCode(text: String, size: Int = 800): Bitmap? = try {
        val matrix = NetBanQr.matrix(text, size)
        val pixels = IntArray(matrix.width * matrix.height) { i ->
            if (matrix[i % matrix.width, i / matrix.width]) Color.BLACK else Color.WHITE
        }
        Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    } catch (_: Exception) {
        null
    }
}
