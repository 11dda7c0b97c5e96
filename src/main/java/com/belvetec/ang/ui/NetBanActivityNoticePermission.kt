/*
 * Calls NetBanPush.ensure with a true flag, then republishes activity state.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.netban.NetBanPush

internal suspend fun NetBanActivity.noticePermission() {
    NetBanPush.ensure(this, true)
    publish()
}
