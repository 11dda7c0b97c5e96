/*
 * Converts an image URI into JPEG bytes and submits them as a receipt for the id, returning
 * control's JSON reply. Any decode or compression failure becomes NetBanControlException
 * receipt_image_unreadable.
 */
package com.belvetec.ang.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.belvetec.ang.netban.NetBanControlException
import java.io.ByteArrayOutputStream
import org.json.JSONObject

internal fun NetBanActivity.uploadReceiptJson(uri: Uri, id: String): JSONObject {
    val image = try {
        // The first pass reads only the dimensions and does not decode the pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(requireNotNull(it), null, bounds) }
        require(bounds.outWidth > 0 && bounds.outHeight > 0)
        var sample = 1
        // Doubles the sample size until both sides fit within 1600, so 5000x3000 gets sample 4,
        // which gives 1250x750.
        while (bounds.outWidth / sample > 1600 || bounds.outHeight / sample > 1600) sample *= 2
        val bitmap = contentResolver.openInputStream(uri).use {
            BitmapFactory.decodeStream(
                requireNotNull(it),
                null,
                BitmapFactory.Options().apply { inSampleSize = sample }
            )
        } ?: error("image")
        ByteArrayOutputStream().let { output ->
            try {
                check(bitmap.compress(Bitmap.CompressFormat.JPEG, 88, output))
            } finally {
                // The bitmap is recycled even when compress fails, because only the bytes in
                // output are used afterward.
                bitmap.recycle()
            }
            output.toByteArray()
        }
    } catch (_: Exception) {
        throw NetBanControlException("receipt_image_unreadable", 0)
    }
    // This call is outside the try, so its exceptions reach the caller unwrapped.
    return control.receipt(id, image)
}
