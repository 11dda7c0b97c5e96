package com.belvetec.ang.util

import android.content.Context
import android.content.Intent
import java.io.Serializable

object MessageUtil {
    const val ACTION_SERVICE = "com.belvetec.ang.action.service"
    /** Sent inside this app when the core comes up or goes down. */
    const val ACTION_UI = "com.belvetec.ang.action.ui"
    const val MSG_STATE_RESTART = 5

    /** A broadcast kept inside this app, which the running service receives. */
    fun sendMsg2Service(ctx: Context, what: Int, content: Serializable) {
        ctx.sendBroadcast(Intent(ACTION_SERVICE).setPackage(ctx.packageName).putExtra("key", what).putExtra("content", content))
    }
}
