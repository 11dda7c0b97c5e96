/*
 * Ensures push setup, syncs notices, marks all read, then calls publish().
 */
package com.belvetec.ang.ui

import com.belvetec.ang.netban.NetBanNotices
import com.belvetec.ang.netban.NetBanPush

internal suspend fun NetBanActivity.syncNetBanNotices() {
    NetBanPush.ensure(this, true)
    NetBanNotices.sync(this)
    NetBanNotices.readAll(this)
    publish()
}
