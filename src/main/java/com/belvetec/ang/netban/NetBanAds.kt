/*
 * Keeps a private on-disk cache of ad images and videos for a WebView. sync downloads the listed
 * media, verifying size, type and SHA-256, and deletes files that are no longer listed. decorate
 * narrows the snapshot's ad list to entries already cached and gives each a synthetic URL, which
 * intercept then serves from the file, including byte ranges. All three share candidates and name
 * cached files by their hash. Only sync takes the lock; unverified downloads stay under a .part
 * name until renamed.
 */
package com.belvetec.ang.netban

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FilterInputStream
import java.net.HttpURLConnection
import java.security.MessageDigest

object NetBanAds {
    /**
     * Largest accepted media size, 6 MiB (6,291,456 bytes); sizes outside 1..LIMIT are rejected
     * everywhere.
     */
    private const val LIMIT = 6 * 1024 * 1024
    private val types = setOf("image/png", "image/jpeg", "image/gif", "image/webp", "video/mp4", "video/webm")
    /**
     * Lowercase hex SHA-256; it doubles as the cache file name, so matching it keeps slashes and
     * dots out of paths.
     */
    private val hashPattern = Regex("[a-f0-9]{64}")
    /**
     * Serializes sync runs so two downloads never write the same .part file at once.
     */
    private val lock = Any()

    private fun directory(context: Context): File {
        val value = File(context.filesDir, "netban-home-media")
        value.mkdirs()
        return value
    }

    /**
     * Merges items then scheduledItems, keeping entries whose endsAt is absent or 0 or later than
     * now, dropping repeated ids, and stopping at eight. now is shifted by clockOffsetMs: clock
     * 1000 plus offset 500 makes an entry ending at 1200 expired. Entries without an id share the
     * empty id, so only the first survives.
     */
    internal fun candidates(ads: JSONObject, now: Long = System.currentTimeMillis() + ads.optLong("clockOffsetMs", 0L)): JSONArray {
        val result = JSONArray()
        val ids = linkedSetOf<String>()
        listOf("items", "scheduledItems").forEach { key ->
            val rows = ads.optJSONArray(key) ?: return@forEach
            for (index in 0 until rows.length()) {
                val item = rows.optJSONObject(index) ?: continue
                val end = item.optLong("endsAt")
                if ((end == 0L || end > now) && ids.add(item.optString("id"))) result.put(item)
                if (result.length() >= 8) return result
            }
        }
        return result
    }

    /**
     * Mutates and returns the same snapshot: items becomes only entries whose cached file has the
     * declared length, and scheduledItems is removed. When ads are disabled, items becomes empty.
     */
    fun decorate(context: Context, snapshot: JSONObject): JSONObject {
        val ads = snapshot.optJSONObject("ads") ?: return snapshot
        val directory = directory(context)
        val result = JSONArray()
        val rows = candidates(ads)
        if (ads.optBoolean("enabled")) {
            for (index in 0 until rows.length().coerceAtMost(8)) {
                val item = rows.optJSONObject(index) ?: continue
                val hash = item.optString("sha256")
                val size = item.optLong("bytes")
                // A missing file has length 0, which never equals a size of at least 1, so
                // uncached entries are skipped.
                if (size !in 1..LIMIT || !hashPattern.matches(hash) || item.optString("mime") !in types || File(directory, hash).length() != size) continue
                // The row object is the same one held by the input arrays, so localUrl is added
                // there too.
                item.put("localUrl", "https://media.netban.invalid/ad/$hash")
                result.put(item)
            }
        }
        ads.put("items", result)
        ads.remove("scheduledItems")
        return snapshot
    }

    /**
     * Downloads each eligible candidate not yet cached at its declared length, then deletes every
     * file whose name is not a kept hash. With ads disabled nothing is kept, so the cache is
     * emptied; without an ads object nothing is touched.
     */
    fun sync(context: Context, snapshot: JSONObject) {
        synchronized(lock) {
            val ads = snapshot.optJSONObject("ads") ?: return
            val rows = if (ads.optBoolean("enabled")) candidates(ads) else JSONArray()
            val keep = linkedSetOf<String>()
            val directory = directory(context)
            for (index in 0 until rows.length().coerceAtMost(8)) {
                val item = rows.optJSONObject(index) ?: continue
                val id = item.optString("id")
                val hash = item.optString("sha256")
                val size = item.optInt("bytes")
                val type = item.optString("mime")
                // The id must be 36 hex digits or dashes before it goes into the request path.
                if (!id.matches(Regex("[a-f0-9-]{36}")) || !hashPattern.matches(hash) || size !in 1..LIMIT || type !in types) continue
                // Kept even if the download below fails, so an existing file of that name survives
                // the cleanup.
                keep.add(hash)
                val file = File(directory, hash)
                // A file of the declared length counts as cached; its content is not re-hashed.
                if (file.length() == size.toLong()) continue
                // Try the proxied route first, then the direct one
                for (direct in listOf(false, true)) {
                    var connection: HttpURLConnection? = null
                    try {
                        connection = NetBanControl.connection(
                            "https://api.backend.example/api/control/banner-media/$id/$hash",
                            direct
                        )
                            .apply {
                            connectTimeout = 12_000
                            readTimeout = 20_000
                            // With redirects not followed, a redirect answer fails the 200 check
                            // below.
                            instanceFollowRedirects = false
                            useCaches = false
                            setRequestProperty("Accept-Encoding", "identity")
                        }
                        // Each check throws IllegalStateException, which the outer catch swallows,
                        // moving on to the next route or item.
                        check(connection.responseCode == 200)
                        // Parameters after ';' are ignored, so 'image/png; charset=x' matches
                        // image/png.
                        check(connection.contentType?.substringBefore(';') == type)
                        val temp = File(directory, "$hash.part")
                        val digest = MessageDigest.getInstance("SHA-256")
                        var total = 0
                        try {
                            connection.inputStream.use { input ->
                                FileOutputStream(temp).use { output ->
                                    val data = ByteArray(16 * 1024)
                                    while (true) {
                                        val value = input.read(data)
                                        if (value < 0) break
                                        total += value
                                        // Aborts as soon as the body exceeds the declared size
                                        // rather than writing all of it.
                                        check(total <= size)
                                        digest.update(data, 0, value)
                                        output.write(data, 0, value)
                                    }
                                }
                            }
                            check(total == size)
                            check(digest.digest().joinToString("") { "%02x".format(it) } == hash)
                            // The hash name appears only after full verification, so decorate and
                            // intercept never see a partial file under it.
                            check(temp.renameTo(file))
                        } catch (error: Throwable) {
                            // Removes the partial file, then rethrows so the route loop tries the
                            // next route.
                            temp.delete()
                            throw error
                        }
                        break
                    } catch (_: Exception) {
                    } finally {
                        connection?.disconnect()
                    }
                }
            }
            // Also removes leftover .part files, since their names never equal a bare hash.
            directory.listFiles()?.filterNot { it.name in keep }?.forEach { it.delete() }
        }
    }

    /**
     * Returns null for other origins so the WebView loads them normally; for the synthetic host it
     * always answers, with 404 for bad paths, queries, methods other than GET and HEAD, or absent
     * files.
     */
    fun intercept(context: Context, request: WebResourceRequest): WebResourceResponse? {
        val uri = request.url
        if (uri.scheme != "https" || uri.host != "media.netban.invalid") return null
        val hash = uri.path?.removePrefix("/ad/") ?: ""
        // Rebuilding the path catches paths without the /ad/ prefix, which removePrefix leaves
        // unchanged.
        if (uri.path != "/ad/$hash" || !hashPattern.matches(hash) || uri.query != null || request.method !in listOf("GET", "HEAD")) return error(404, "Not Found")
        val file = File(directory(context), hash)
        if (!file.isFile || file.length() !in 1..LIMIT) return error(404, "Not Found")
        val header = ByteArray(16)
        file.inputStream().use { it.read(header) }
        // Guess the media type from the file's leading bytes
        val type = when {
            header[0] == 0x89.toByte() -> "image/png"
            header[0] == 0xff.toByte() -> "image/jpeg"
            String(header.copyOfRange(0, 3)) == "GIF" -> "image/gif"
            String(header.copyOfRange(0, 4)) == "RIFF" -> "image/webp"
            String(header.copyOfRange(4, 8)) == "ftyp" -> "video/mp4"
            else -> "video/webm"
        }
        val size = file.length()
        var start = 0L
        var end = size - 1
        var status = 200
        // Parses one range: 'bytes=100-199' gives 100..199, 'bytes=100-' runs to the end, and
        // 'bytes=-500' on a 1000-byte file gives 500..999. An end past the file is cut to size-1;
        // a start at or past size gets 416.
        request.requestHeaders.entries.firstOrNull { it.key.equals("Range", true) }?.value?.let { value ->
            val match = Regex("bytes=(\\d*)-(\\d*)").matchEntire(value) ?: return error(416, "Range Not Satisfiable")
            if (match.groupValues[1].isEmpty() && match.groupValues[2].isEmpty()) return error(416, "Range Not Satisfiable")
            start = if (match.groupValues[1].isEmpty()) (size - (match.groupValues[2].toLongOrNull() ?: return error(416, "Range Not Satisfiable"))).coerceAtLeast(0L) else match.groupValues[1].toLongOrNull() ?: return error(416, "Range Not Satisfiable")
            end = if (match.groupValues[1].isEmpty() || match.groupValues[2].isEmpty()) size - 1 else minOf(size - 1, match.groupValues[2].toLongOrNull() ?: return error(416, "Range Not Satisfiable"))
            if (start !in 0 until size || end < start) return error(416, "Range Not Satisfiable")
            status = 206
        }
        val headers = mutableMapOf(
            "Cache-Control" to "private, max-age=86400",
            "Access-Control-Allow-Origin" to "*",
            "X-Content-Type-Options" to "nosniff",
            "Accept-Ranges" to "bytes",
            "Content-Length" to (end - start + 1).toString()
        )
        if (status == 206) headers["Content-Range"] = "bytes $start-$end/$size"
        return try {
            // HEAD gets an empty body but keeps the full Content-Length.
            val input = if (request.method == "HEAD") ByteArrayInputStream(ByteArray(0)) else {
                val raw = FileInputStream(file)
                // Moving the channel also moves the stream's position, so reads begin at start.
                raw.channel.position(start)
                // Serves only the bytes from start to end inclusive
                object : FilterInputStream(raw) {
                    // Bytes still allowed; each read subtracts the count actually returned,
                    // stopping at end.
                    private var remaining = end - start + 1
                    override fun read(): Int {
                        if (remaining <= 0) return -1
                        return super.read().also { if (it >= 0) remaining-- }
                    }

                    override fun read(data: ByteArray, offset: Int, length: Int): Int {
                        if (remaining <= 0) return -1
                        return super.read(data, offset, minOf(length.toLong(), remaining).toInt()).also { if (it > 0) remaining -= it }
                    }

                    override fun available(): Int = minOf(super.available().toLong(), remaining).toInt()
                }
            }
            WebResourceResponse(type, null, status, if (status == 206) "Partial Content" else "OK", headers, input)
        } catch (_: Exception) { error(404, "Not Found") }
    }

    /**
     * Empty plain-text reply marked no-store, so an error answer is not cached.
     */
    private fun error(status: Int, reason: String) = WebResourceResponse("text/plain", "utf-8", status, reason, mapOf("Cache-Control" to "no-store"), ByteArrayInputStream(ByteArray(0)))
}
