/*
 * Performs one HTTP request on a caller-supplied HttpURLConnection and returns the status code,
 * response text and Retry-After delay as a Reply. exchange sets timeouts and headers, writes an
 * optional body, then reads the success or error stream and gunzips it only when the first two
 * bytes are the gzip magic.
 */
package com.belvetec.ang.netban

import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.util.zip.GZIPInputStream

object NetBanControlWire {
    data class Reply(val status: Int, val text: String, val retryAfterMillis: Long = 0L)

    @Throws(IOException::class)
    fun exchange(
        c: HttpURLConnection,
        method: String,
        body: ByteArray?,
        type: String,
        live: Boolean,
        readTimeout: Int = 25000,
        connectTimeout: Int = 7000,
    ): Reply {
        c.requestMethod = method
        c.connectTimeout = connectTimeout
        /**
         * When live is true the read timeout is fixed at 30000 ms and the readTimeout argument is
         * ignored.
         */
        c.readTimeout = if (live) 30000 else readTimeout
        c.instanceFollowRedirects = false
        c.useCaches = false
        c.setRequestProperty("User-Agent", "NetBan/6.9")
        c.setRequestProperty("Accept", "application/json")
        c.setRequestProperty("Accept-Encoding", "identity")
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", type)
            // Fixed-length mode streams the body with a known Content-Length instead of buffering
            // it inside the connection.
            c.setFixedLengthStreamingMode(body.size)
            c.outputStream.use { it.write(body) }
        }
        val status = c.responseCode
        /**
         * Any status outside 2xx reads the error stream, which can be null; the text is then
         * empty.
         */
        val stream: InputStream? = if (status in 200..299) c.inputStream else c.errorStream
        val raw = stream?.use { source ->
            // Decode only when the gzip magic is present; otherwise read the bytes as they are.
            val buffered = BufferedInputStream(source)
            // mark(2) lets the two peeked bytes be restored by reset, so the chosen reader starts
            // at the first byte.
            buffered.mark(2)
            val b0 = buffered.read(); val b1 = buffered.read(); buffered.reset()
            val decoded = if (b0 == 0x1f && b1 == 0x8b) GZIPInputStream(buffered) else buffered
            // The limit passed is 2 MiB for a 2xx reply and 16000 bytes otherwise, and a leading
            // UTF-8 BOM is dropped.
            decoded.use { String(it.readBytesLimited(if (status in 200..299) 2 * 1024 * 1024 else 16_000), Charsets.UTF_8).removePrefix("\uFEFF") }
        }.orEmpty()
        /**
         * Only a numeric Retry-After in seconds counts: it is clamped to 0..3600 and scaled to ms,
         * so 120 gives 120000 and 9999 gives 3600000, while a date form or a missing header gives
         * 0.
         */
        val wait = c.getHeaderField("Retry-After")?.toLongOrNull()?.coerceIn(0, 3600)?.times(1000) ?: 0L
        return Reply(status, raw, wait)
    }
}
