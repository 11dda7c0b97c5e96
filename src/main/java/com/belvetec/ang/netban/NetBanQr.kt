/*
 * Turns configuration text into QR payloads and back. frames passes short text through as one
 * frame, or gzips it, Base64url-encodes it and splits it into numbered frames tagged with the
 * SHA-256 of the compressed bytes. matrix renders a frame and keeps only a mask that ZXing can
 * read back. Collector gathers the frames of one id, then checks the hash and inflates under the
 * same size cap.
 */
package com.belvetec.ang.netban

import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.EncodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.BitMatrix
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

@OptIn(ExperimentalEncodingApi::class)
object NetBanQr {
    /**
     * Cap on uncompressed text in bytes, enforced both when building frames and while inflating
     * scanned data.
     */
    const val MAX_BYTES = 1024 * 1024
    private const val PREFIX = "netban://qr/v1/"
    /**
     * Base64 characters per frame; Collector rejects longer chunks.
     */
    private const val CHUNK = 900
    private fun hash(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    fun frames(text: String): List<String> {
        val raw = text.toByteArray()
        require(raw.isNotEmpty() && raw.size <= MAX_BYTES) { "Configuration exceeds QR export limit" }
        // Short texts go out as a single plain frame unless they already look like a wrapped frame.
        if (raw.size <= 1200 && !text.startsWith(PREFIX)) return listOf(text)
        val out = ByteArrayOutputStream()
        GZIPOutputStream(out).use { it.write(raw) }
        val packed = out.toByteArray()
        // Padding is stripped to keep '=' out of the frame; Collector restores it before decoding.
        val chunks = Base64.UrlSafe.encode(packed).trimEnd('=').chunked(CHUNK)
        val id = hash(packed)
        // Example: packed data encoding to 2000 characters gives frames 1/3, 2/3 and 3/3, the last
        // holding 200 characters.
        return chunks.mapIndexed { i, c -> "$PREFIX$id/${i + 1}/${chunks.size}/$c" }
    }

    // Tries the default mask and then each mask pattern, returning the first
    // matrix that decodes back to the same text.
    fun matrix(text: String, size: Int = 800): BitMatrix {
        val base = mapOf<EncodeHintType, Any>(EncodeHintType.CHARACTER_SET to "UTF-8", EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M)
        // -1 leaves the mask to the writer, so nine attempts are made in all.
        for (mask in -1..7) {
            val hints = if (mask < 0) base else base + (EncodeHintType.QR_MASK_PATTERN to mask)
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
            val pixels = IntArray(matrix.width * matrix.height) { i ->
                if (matrix[i % matrix.width, i / matrix.width]) Color.BLACK else Color.WHITE
            }
            val source = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(matrix.width, matrix.height, pixels)))
            // A decoding failure counts as a miss, not an error.
            val decoded = runCatching {
                QRCodeReader().decode(source, mapOf(DecodeHintType.TRY_HARDER to true)).text
            }.getOrNull()
            if (decoded == text) return matrix
        }
        error("QR readability check failed")
    }

    data class Scan(val text: String?, val received: Int, val total: Int)

    /**
     * Keeps state across calls, so one instance must receive every frame of a transfer.
     */
    class Collector {
        private var id = ""
        private var total = 0
        private var started = 0L
        private val pieces = sortedMapOf<Int, String>()
        @Synchronized fun accept(value: String, now: Long = System.currentTimeMillis()): Scan {
            // Text from a single-frame export is handed back whole.
            if (!value.startsWith(PREFIX)) return Scan(value, 1, 1)
            val parts = value.removePrefix(PREFIX).split('/', limit = 4)
            require(parts.size == 4 && Regex("[a-f0-9]{64}").matches(parts[0]))
            val index = parts[1].toInt(); val count = parts[2].toInt(); val chunk = parts[3]
            require(count in 1..1600 && index in 1..count && chunk.length in 1..CHUNK && Regex("[A-Za-z0-9_-]+").matches(chunk))
            // A new id or a transfer older than ten minutes discards collected pieces and starts
            // over with this frame.
            if (parts[0] != id || now - started > 10 * 60_000L) { pieces.clear(); id = parts[0]; total = count; started = now }
            // A repeated frame is accepted only if identical, so rescanning a code is harmless
            // while conflicting data throws.
            require(total == count && (pieces[index] == null || pieces[index] == chunk))
            pieces[index] = chunk
            if (pieces.size < count) return Scan(null, pieces.size, total)
            // The sorted map joins chunks in index order whatever order they were scanned in.
            val joined = pieces.values.joinToString("")
            // Restores padding to a multiple of four: 1202 characters become 1204 with two '='.
            val compressed = Base64.UrlSafe.decode(joined.padEnd((joined.length + 3) / 4 * 4, '='))
            // The hash ties the reassembled bytes to the id every frame carried.
            require(compressed.size <= 1_049_600 && hash(compressed) == id)
            val out = ByteArrayOutputStream()
            GZIPInputStream(ByteArrayInputStream(compressed)).use { input ->
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Stops inflation as soon as output would pass MAX_BYTES.
                    require(out.size() + read <= MAX_BYTES)
                    out.write(buffer, 0, read)
                }
            }
            pieces.clear(); id = ""
            return Scan(out.toString("UTF-8"), count, count)
        }
    }
}
