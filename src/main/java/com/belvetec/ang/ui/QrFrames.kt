package com.belvetec.ang.ui

import com.belvetec.ang.netban.NetBanQr

// Reuses the cached frames when they were built for the same profile and text.
internal suspend fun NetBanActivity.framesFor(id: String, text: String): List<String> =
    if (qrId == id && qrText == text && qrFrames.isNotEmpty()) qrFrames else NetBanQr.frames(text)
