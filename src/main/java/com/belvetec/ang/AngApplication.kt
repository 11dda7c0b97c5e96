/*
 * Starts the app's shared services when the process starts: storage gets its context first, then
 * the NetBan log and push state are set up, and WorkManager is given a default configuration.
 */
package com.belvetec.ang

import android.app.Application
import androidx.work.Configuration
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.netban.NetBanLog
import com.belvetec.ang.netban.NetBanPush

class AngApplication : Application(), Configuration.Provider {
    override fun onCreate() {
        super.onCreate()
        MmkvManager.init(this)
        NetBanLog.init(this)
        NetBanPush.restore(this)
    }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
