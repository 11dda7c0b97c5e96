/*
 * Passes the activity and the snapshot to NetBanAds.sync.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.netban.NetBanAds
import org.json.JSONObject

internal fun NetBanActivity.syncAdMedia(snapshot: JSONObject) {
    NetBanAds.sync(this, snapshot)
}
