/*
 * Selects stored server ids by free-subscription membership.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.NetBanPreferences

internal fun filterServerIds(freeOnly: Boolean) = MmkvManager.decodeServerList().filter {
    // Reads as (isFree) == freeOnly; false keeps non-free and config-less ids.
    MmkvManager.decodeServerConfig(it)?.subscriptionId == NetBanPreferences.FREE_ID == freeOnly
}
