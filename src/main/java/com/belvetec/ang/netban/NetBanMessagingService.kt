/*
 * Handles push tokens and messages. A new token is registered and a refresh is scheduled. Control
 * messages go to NetBanControlWorker. Announcements are stored, broadcast within this package and
 * trigger a refresh. Other events are ignored.
 */
package com.belvetec.ang.netban

import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class NetBanMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        NetBanControlWorker.register(this, token)
        NetBanPush.scheduleRefresh(this)
    }

    override fun onMessageReceived(message: RemoteMessage) = when (message.data["event"]) {
        "control" -> NetBanControlWorker.receive(this, message.data)
        "announcement" -> {
            NetBanNotices.acceptPush(this, message.data)
            sendBroadcast(Intent(NetBanPush.CHANGED).setPackage(packageName))
            NetBanPush.scheduleRefresh(this)
        }
        else -> Unit
    }
}
