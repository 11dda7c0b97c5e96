/*
 * Imports the cached feed's lines, passing whether the FREE_SOURCE setting is unset or empty.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.NetBanPreferences

internal suspend fun NetBanActivity.countCachedFree(cached: Pair<String, List<String>>): Int {
    return importFree(cached.second, MmkvManager.decodeSettingsString(NetBanPreferences.FREE_SOURCE)
        .isNullOrEmpty())
}
