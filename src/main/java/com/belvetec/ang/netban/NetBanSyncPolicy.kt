/*
 * Computes delays in milliseconds: polls clamp to 5–30 seconds, and retries take the larger of
 * backoff doubling from 1.5 to 48 seconds and retryAfter capped at one hour, each plus up to 3
 * seconds jitter.
 */
package com.belvetec.ang.netban

import kotlin.math.max

object NetBanSyncPolicy {
    fun pollDelay(requestedMillis: Long, jitterMillis: Long): Long =
        requestedMillis.coerceIn(5_000, 30_000) + jitterMillis.coerceIn(0, 3_000)

    fun retryDelay(failures: Int, retryAfterMillis: Long, jitterMillis: Long): Long {
        val exponential = (1_500L shl (failures - 1).coerceIn(0, 5)).coerceAtMost(60_000)
        val retryAfter = retryAfterMillis.coerceIn(0, 3_600_000)
        return max(exponential, retryAfter) + jitterMillis.coerceIn(0, 3_000)
    }
}
