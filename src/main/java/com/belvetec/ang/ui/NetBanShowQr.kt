/*
 * Builds QR frames for a config id on Dispatchers.Default, stores them on the activity and sends
 * the chosen frame's image to the page through js. A token compared with qrGeneration drops stale
 * results.
 */
package com.belvetec.ang.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NetBanActivity.showQrCode(token: Long, id: String, requestedFrame: Int) {
    try {
        val standard = withContext(Dispatchers.Default) { showQrText(id) }
        val frames = withContext(Dispatchers.Default) { framesFor(id, standard) }
        // Checked here and again before rendering, because a newer request may start during either
        // background step.
        if (token != qrGeneration) return
        qrId = id
        qrText = standard
        qrFrames = frames
        // Clamps the frame, so 5 with three frames becomes 2; with no frames the range is empty,
        // coerceIn throws and the toast is shown.
        val frame = requestedFrame.coerceIn(frames.indices)
        val image = withContext(Dispatchers.Default) { qrDataUrl(frames, frame) }
        if (token != qrGeneration) return
        js(
            "qr",
            id,
            image,
            frame,
            frames.size,
            frames[frame].startsWith("netban://qr/")
        )
    } catch (_: Exception) {
        toast(
            tr(
                "تولید QR ممکن نشد؛ کانفیگ را بررسی کن.",
                "Could not generate QR. Check the configuration."
            )
        )
    }
}
