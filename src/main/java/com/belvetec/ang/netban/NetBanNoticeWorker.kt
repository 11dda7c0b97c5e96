/*
 * Runs as background work: it syncs notices, then broadcasts NetBanPush.CHANGED restricted to this
 * app's package; any exception asks WorkManager to retry.
 */
package com.belvetec.ang.netban

import android.content.Context
import android.content.Intent
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** Refreshes notices after a push, then tells the screen. */
class NetBanNoticeWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = try {
        NetBanNotices.sync(applicationContext)
        applicationContext.sendBroadcast(Intent(NetBanPush.CHANGED).setPackage(applicationContext.packageName))
        Result.success()
    } catch (_: Exception) {
        Result.retry()
    }
}
