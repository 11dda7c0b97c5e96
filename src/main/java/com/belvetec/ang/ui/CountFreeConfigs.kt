/*
 * Imports free config lines from the first source that yields any and returns importFree's count,
 * or 0 on any exception.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.netban.NetBanFreeWorker

internal suspend fun NetBanActivity.countFreeConfigs(source: String, running: Boolean): Int = try {
    val preferMine = source.isNotEmpty()
    val sources = if (preferMine) listOf(source) else NetBanFreeWorker.SOURCES
    // The sequence is lazy, so later sources are fetched only while earlier ones give no lines.
    val lines = sources.asSequence().map { raw ->
        try {
            freeLines(fetchSubscriptionText(raw, running)).take(60)
        } catch (_: Exception) {
            emptyList()
        }
    }.firstOrNull { it.isNotEmpty() }.orEmpty()
    importFree(lines, !preferMine)
} catch (_: Exception) {
    0
}
