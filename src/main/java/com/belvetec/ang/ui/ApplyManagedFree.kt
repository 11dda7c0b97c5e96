/*
 * Replaces the stored free servers with the rows from control.freeServers(), importing each row's
 * configs under the free subscription id and renaming new entries after the row. New ids are found
 * by diffing the server list around each import. On any exception, free servers added this run are
 * removed and the error rethrown; the old ones are deleted, and the revision and feed hash saved,
 * only after success.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.NetBanPreferences
import com.belvetec.ang.netban.NetBanFreeWorker

internal suspend fun NetBanActivity.applyManagedFree(dailyFeed: Pair<String,
        List<String>>?, revision: Long, feedHash: String): Int {
    val payload = control.freeServers()
    if (!payload.optBoolean("managed")) error("Check failed.")
    val rows = payload.getJSONArray("servers")
    // More than 500 rows throws IllegalArgumentException before anything is imported.
    require(rows.length() <= 500)
    // Old free servers are captured here but removed only at the end, so a failed run leaves them
    // in place.
    val previous = MmkvManager.decodeServerList().filter {
        MmkvManager.decodeServerConfig(it)?.subscriptionId == NetBanPreferences.FREE_ID
    }
    val before = MmkvManager.decodeServerList().toSet()
    val created = linkedSetOf<String>()
    try {
        for (index in 0 until rows.length()) {
            val server = rows.getJSONObject(index)
            val source = server.getString("config")
            val daily = source in NetBanFreeWorker.SOURCES
            // Daily sources use the supplied feed lines when given, else the first 60 fetched
            // lines; https sources import every fetched line; anything else is one inline config.
            val configs = if (daily) dailyFeed?.second
                ?: freeLines(fetchSubscriptionText(source, running)).take(60)
            else if (source.startsWith("https://")) freeLines(fetchSubscriptionText(source,
                running)) else listOf(source)
            val start = MmkvManager.decodeServerList().toSet()
            configs.forEach { AngConfigManager.importBatchConfig(it, NetBanPreferences.FREE_ID, true) }
            val added = MmkvManager.decodeServerList().filter {
                it !in start &&
                        MmkvManager.decodeServerConfig(it)?.subscriptionId == NetBanPreferences.FREE_ID
            }
            created += added
            added.forEach {
                val value = MmkvManager.decodeServerConfig(it) ?: return@forEach
                // Daily rows prefix the row name to each config's remark; other rows replace the
                // remark with the name, keeping the old remark when name is absent.
                value.remarks = if (daily) "${server.optString("name")} · ${value.remarks}"
                else server.optString("name", value.remarks)
                MmkvManager.encodeServerConfig(it, value)
            }
        }
        // A nonempty row list that imports nothing is treated as failure and triggers the
        // rollback.
        check(rows.length() == 0 || created.isNotEmpty()) { "invalid configs" }
    } catch (e: Exception) {
        // Roll back servers imported during this run
        MmkvManager.decodeServerList().filter {
            it !in before &&
                    MmkvManager.decodeServerConfig(it)?.subscriptionId == NetBanPreferences.FREE_ID
        }.forEach { MmkvManager.removeServer(it) }
        throw e
    }
    previous.forEach { MmkvManager.removeServer(it) }
    MmkvManager.encodeSettings("netban_managed_free_revision", revision.toString())
    MmkvManager.encodeSettings("netban_managed_free_feed", feedHash)
    return created.size
}
