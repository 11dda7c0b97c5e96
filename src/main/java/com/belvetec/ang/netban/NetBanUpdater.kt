/*
 * Fetches a JSON manifest for an arm64-v8a APK that is split into parts, checks every field, and
 * then downloads the parts in order into one temporary file. check must run first, and the object
 * it returns is the input to download. Each part's size and SHA-256 are checked, and so is the
 * hash of the whole file. The archive is then accepted only if it parses as this package with a
 * higher version code and the same signer set. After that it is renamed into place, and any
 * failure deletes the partial file and rethrows.
 */
package com.belvetec.ang.netban

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.net.HttpURLConnection
import java.security.MessageDigest
import org.json.JSONObject

/**
 * open turns a full URL into a connection, and every connection opened here is disconnected in a
 * finally block.
 */
class NetBanUpdater(private val context: Context, private val open: (String) -> HttpURLConnection) {
    fun check(): JSONObject {
        require("arm64-v8a" in Build.SUPPORTED_ABIS)
        val connection = open("${BASE}downloads.json")
        val root = try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IllegalStateException("Check failed.")
            // The manifest body is read through readBytesLimited with a 64 * 1024 limit before it
            // is parsed.
            connection.inputStream.use { JSONObject(String(it.readBytesLimited(64 * 1024))) }
        } finally {
            connection.disconnect()
        }
        val apk = root.getJSONObject("apk")
        // A single failed condition makes require throw IllegalArgumentException, so no partly
        // valid manifest is returned.
        require(
            apk.getString("packageName") == context.packageName && apk.getString("abi") == "arm64-v8a"
                && apk.getInt("minSdk") <= Build.VERSION.SDK_INT && apk.getLong("bytes") in 1..150_000_000L
                && apk.getString("sha256").matches(Regex("[a-f0-9]{64}")) && apk.getLong("versionCode") > 0
                && apk.getString("version").length in 1..80
        )
        val parts = apk.getJSONArray("parts")
        require(parts.length() in 1..32)
        var total = 0L
        for (i in 0 until parts.length()) {
            val part = parts.getJSONObject(i)
            // Part URLs must be relative paths under files/ that get appended to BASE, so a part
            // cannot name another host.
            require(
                part.getString("url").matches(Regex("files/apk-[a-f0-9]{12}-[0-9]+\\.bin"))
                    && part.getLong("bytes") in 1..25_000_000L
                    && part.getString("sha256").matches(Regex("[a-f0-9]{64}"))
            )
            total += part.getLong("bytes")
        }
        // The declared sizes must add up exactly: for example, three parts of 50,000,000 bytes
        // match an apk size of 150,000,000.
        require(total == apk.getLong("bytes"))
        return apk
    }

    fun download(apk: JSONObject, progress: (Long, Long) -> Unit, cancelled: () -> Boolean): File {
        // The file names are fixed, so each download reuses the same temp file, and NetBan.apk
        // appears only after verification.
        val dir = File(context.cacheDir, "updates").apply { mkdirs() }
        val temp = File(dir, "NetBan.part")
        val output = File(dir, "NetBan.apk")
        val digest = MessageDigest.getInstance("SHA-256")
        var done = 0L
        try {
            temp.outputStream().use { sink ->
                val parts = apk.getJSONArray("parts")
                for (i in 0 until parts.length()) {
                    // Cancellation is checked before each part and before each read, and it throws
                    // the same exception so the catch block deletes the temp file.
                    if (cancelled()) throw IllegalStateException("Check failed.")
                    val part = parts.getJSONObject(i)
                    val connection = open("$BASE${part.getString("url")}")
                    try {
                        if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IllegalStateException("Check failed.")
                        val partDigest = MessageDigest.getInstance("SHA-256")
                        var received = 0L
                        connection.inputStream.use { source ->
                            val buffer = ByteArray(32 * 1024)
                            while (true) {
                                if (cancelled()) throw IllegalStateException("Check failed.")
                                val read = source.read(buffer)
                                if (read < 0) break
                                received += read
                                // Fails as soon as a part grows past its declared size, before the
                                // extra bytes are written.
                                if (received > part.getLong("bytes")) throw IllegalStateException("Check failed.")
                                sink.write(buffer, 0, read)
                                partDigest.update(buffer, 0, read)
                                // The whole-file digest gets the same bytes in part order, so it
                                // is compared with the hash of the concatenated parts.
                                digest.update(buffer, 0, read)
                                done += read
                                progress(done, apk.getLong("bytes"))
                            }
                        }
                        // A stream that ends early is caught here by the exact size check, and
                        // altered content is caught by the part hash.
                        if (received != part.getLong("bytes") || hex(partDigest.digest()) != part.getString("sha256")) {
                            throw IllegalStateException("Check failed.")
                        }
                    } finally {
                        connection.disconnect()
                    }
                }
            }
            if (done != apk.getLong("bytes") || hex(digest.digest()) != apk.getString("sha256")) throw IllegalStateException("Check failed.")
            verify(temp, apk.getLong("versionCode"))
            // renameTo reports failure by returning false, so that result is turned into an
            // exception.
            if (!temp.renameTo(output)) throw IllegalStateException("Check failed.")
            return output
        } catch (failure: Exception) {
            temp.delete()
            throw failure
        }
    }

    // Accepts the APK only if it is a newer build of this package signed by the same certificates.
    private fun verify(file: File, targetVersion: Long) {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }
        val manager = context.packageManager
        val current = manager.getPackageInfo(context.packageName, flags)
        val candidate = manager.getPackageArchiveInfo(file.absolutePath, flags) ?: throw IllegalStateException("invalid APK")
        // The archive's version must equal the manifest's versionCode and be higher than the
        // installed version.
        require(
            candidate.packageName == context.packageName && versionCode(candidate) == targetVersion
                && targetVersion > versionCode(current)
        )
        val currentSigners = signers(current)
        // The non-empty check stops two empty signer sets from comparing equal.
        require(currentSigners.isNotEmpty() && signers(candidate) == currentSigners)
    }

    private fun versionCode(info: PackageInfo): Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        info.longVersionCode
    } else {
        @Suppress("DEPRECATION")
        info.versionCode.toLong()
    }

    private fun signers(info: PackageInfo): Set<String> {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION")
            info.signatures
        } ?: emptyArray()
        // Each certificate becomes the SHA-256 hex of its bytes, and comparing them as sets
        // ignores order.
        return signatures.map { hex(MessageDigest.getInstance("SHA-256").digest(it.toByteArray())) }.toSet()
    }

    /**
     * Produces lowercase two-digit hex per byte, which matches the [a-f0-9] manifest hashes.
     */
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    companion object {
        const val BASE = "https://api.updates.example/"
    }
}
