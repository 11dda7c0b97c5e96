/*
 * Reads a picked file as UTF-8 text, limited to 1,048,576 bytes, and passes it to the page's
 * setClipboard; any failure shows a toast instead.
 */
package com.belvetec.ang.ui

import android.net.Uri
import com.belvetec.ang.netban.readBytesLimited
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NetBanActivity.copyPickedFile(uri: Uri) = try {
    val text = withContext(Dispatchers.IO) {
        // A null stream makes requireNotNull throw, which also ends in the toast.
        contentResolver.openInputStream(uri).use { input ->
            requireNotNull(input).readBytesLimited(1_048_576).toString(Charsets.UTF_8)
        }
    }
    js("setClipboard", text)
} catch (_: Exception) {
    toast(tr("فایل قابل خواندن نیست یا بیش از یک مگابایت است.", "The file cannot be read or exceeds 1 MB."))
}
