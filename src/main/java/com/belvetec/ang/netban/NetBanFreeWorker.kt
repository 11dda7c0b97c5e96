/*
 * Downloads a list of proxy share links, keeps up to 100 valid ones in a private file, and records
 * their SHA-256 hash, the source they came from and the fetch time in the "netban-free-feed"
 * preferences. doWork skips the fetch while the stored source matches and the last update is under
 * a day old; otherwise it tries each source in turn and stops at the first that yields links.
 * cached and builtinCached read that file back under the same lock the worker writes under.
 * applied records which hash a caller has consumed, so cached stops returning it.
 */
package com.belvetec.ang.netban

import android.content.Context
import android.content.Intent
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.NetBanPreferences
import com.belvetec.ang.util.Utils
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Refreshes the free config feed (daily and once on open) from the configured
 * source, or from the builtin sources when none is set.
 */
class NetBanFreeWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            val managed = NetBanControl(applicationContext).managedFree()
            // Under managed mode the custom source setting is ignored and the empty string selects
            // the builtin list. The same value is stored with the feed and later compared by
            // cached and builtinCached.
            val source = if (managed) "" else MmkvManager.decodeSettingsString(NetBanPreferences.FREE_SOURCE).orEmpty()
            val prefs = applicationContext.getSharedPreferences("netban-free-feed", Context.MODE_PRIVATE)
            // The feed is stale when the source changed or the elapsed time falls outside 0 until
            // DAY, so a clock set backwards also forces a fetch. For example, 90,000,000 ms since
            // the last update exceeds 86,400,000 and refetches.
            val fresh =
                prefs.getString("source", "") == source &&
                    System.currentTimeMillis() - prefs.getLong("updated", 0L) in 0 until DAY
            if (fresh) return@withContext Result.success()

            val sources = if (source.isNotBlank()) {
                // An invalid custom source ends with failure rather than retry, so WorkManager
                // does not rerun this request.
                if (!NetBanPreferences.validHttps(source)) return@withContext Result.failure()
                listOf(source)
            } else {
                SOURCES
            }

            for (url in sources) {
                try {
                    val connection = NetBanControl.connection(url).apply {
                        connectTimeout = 15_000
                        readTimeout = 20_000
                        useCaches = false
                        // Redirects are not followed, so a 3xx reply fails the 200 check below and
                        // the next source is tried.
                        instanceFollowRedirects = false
                        setRequestProperty("Cache-Control", "no-cache")
                        setRequestProperty("User-Agent", "NetBan/6.9")
                    }
                    val body = try {
                        if (connection.responseCode != 200) error("Check failed.")
                        connection.inputStream.use { input ->
                            val output = ByteArrayOutputStream()
                            val chunk = ByteArray(16_384)
                            while (true) {
                                val read = input.read(chunk)
                                if (read < 0) break
                                // Reading stops once the body would pass 2,097,152 bytes. cached
                                // and builtinCached check the same cap on the stored file before
                                // reading it.
                                if (output.size() + read > 2_097_152) error("Check failed.")
                                output.write(chunk, 0, read)
                            }
                            output.toString(Charsets.UTF_8.name())
                        }
                    } finally {
                        connection.disconnect()
                    }

                    val parsed = parse(body)
                    if (parsed.isEmpty()) error("Check failed.")
                    // This exact text is both hashed and written, so the stored hash identifies
                    // the file contents.
                    val feed = parsed.take(100).joinToString("\n")
                    // Each digest byte becomes two lowercase hex digits, giving a 64-character
                    // hash.
                    val hash = MessageDigest.getInstance("SHA-256")
                        .digest(feed.toByteArray()).joinToString("") { "%02x".format(it) }
                    synchronized(lock) {
                        val file = File(applicationContext.filesDir, "netban-free-feed.txt")
                        val temp = File(applicationContext.filesDir, "netban-free-feed.part")
                        // Writing to a .part file and then renaming it keeps readers from seeing a
                        // half-written feed. A failed rename throws, the next source is tried, and
                        // the preferences stay unchanged.
                        temp.writeText(feed)
                        if (!temp.renameTo(file)) error("Check failed.")

                        // commit is synchronous, so hash, source and time are saved before the
                        // lock is released and the broadcast goes out.
                        prefs.edit()
                            .putString("hash", hash)
                            .putString("source", source)
                            .putLong("updated", System.currentTimeMillis())
                            .commit()
                    }
                    // The broadcast is limited to this app's package, and the extra marks it as a
                    // feed refresh.
                    applicationContext.sendBroadcast(
                        Intent(NetBanPush.CHANGED)
                            .setPackage(applicationContext.packageName)
                            .putExtra("free_refresh", true)
                    )
                    return@withContext Result.success()
                } catch (_: Exception) {
                    // Try the next source.
                }
            }
            // When all sources fail, the attempts with runAttemptCount 0 and 1 retry, and the
            // third reports success so the run stops retrying.
            if (runAttemptCount < 2) Result.retry() else Result.success()
        } catch (_: Exception) {
            // Errors outside the per-source loop always retry, with no attempt limit.
            Result.retry()
        }
    }

    companion object {
        private val lock = Any()
        private const val DAY = 86_400_000L
        val SOURCES = listOf(
            "https://cdn.feed.example/gh/sample-user/sample-configs@main/secure/configs.txt",
            "https://fastly.feed.example/gh/sample-user/sample-configs@main/secure/configs.txt"
        )

        /**
         * Tries the Utils.decode result first and falls back to the raw text, treating a decode
         * error as empty. The first candidate with any trimmed line of at most 16,384 chars
         * starting with one of the four schemes wins, deduplicated and capped at 100.
         */
        fun parse(raw: String): List<String> {
            val decoded = try {
                Utils.decode(raw)
            } catch (_: Exception) {
                ""
            }
            return sequenceOf(decoded, raw).map { candidate ->
                candidate.lineSequence().map { it.trim() }
                    .filter { it.length <= 16_384 && listOf("vless://", "vmess://", "trojan://", "ss://").any(it::startsWith) }
                    .distinct().take(100).toList()
            }.firstOrNull(List<String>::isNotEmpty).orEmpty()
        }

        /**
         * Returns the hash and up to 60 links only when a hash exists, it differs from the last
         * applied one, and the stored source equals the current source setting; otherwise it
         * returns null.
         */
        fun cached(context: Context): Pair<String, List<String>>? = synchronized(lock) {
            val prefs = context.getSharedPreferences("netban-free-feed", Context.MODE_PRIVATE)
            val hash = prefs.getString("hash", "").orEmpty()
            if (hash.isBlank() || hash == prefs.getString("applied", "")) return@synchronized null
            if (prefs.getString("source", "") !=
                MmkvManager.decodeSettingsString(NetBanPreferences.FREE_SOURCE).orEmpty()) return@synchronized null
            val file = File(context.filesDir, "netban-free-feed.txt")
            if (!file.isFile || file.length() > 2_097_152L) return@synchronized null
            hash to parse(file.readText()).take(60)
        }

        /**
         * Unlike cached, this ignores the applied hash and returns the feed whenever it came from
         * the builtin sources, meaning the stored source is empty.
         */
        fun builtinCached(context: Context): Pair<String, List<String>>? = synchronized(lock) {
            val prefs = context.getSharedPreferences("netban-free-feed", Context.MODE_PRIVATE)
            val hash = prefs.getString("hash", "").orEmpty()
            val file = File(context.filesDir, "netban-free-feed.txt")
            if (prefs.getString("source", "") == "" &&
                hash.isNotBlank() && file.isFile && file.length() <= 2_097_152L
            ) hash to parse(file.readText()).take(60) else null
        }

        /**
         * apply saves asynchronously and does not take the lock.
         */
        fun applied(context: Context, hash: String) {
            context.getSharedPreferences("netban-free-feed", Context.MODE_PRIVATE)
                .edit().putString("applied", hash).apply()
        }

        fun schedule(context: Context) {
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val workManager = WorkManager.getInstance(context)
            // KEEP leaves an existing daily schedule in place, so repeated calls do not reset its
            // 24-hour period.
            workManager.enqueueUniquePeriodicWork(
                "netban-free-daily",
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<NetBanFreeWorker>(24, TimeUnit.HOURS)
                    .setConstraints(constraints).build()
            )
            // KEEP ignores this request while an earlier on-open run is still pending or running.
            // Both requests wait for a connected network.
            workManager.enqueueUniqueWork(
                "netban-free-on-open",
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<NetBanFreeWorker>().setConstraints(constraints).build()
            )
        }
    }
}
