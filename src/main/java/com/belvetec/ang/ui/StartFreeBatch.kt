/*
 * Builds the id list from data's freeOnly flag on the IO dispatcher, then starts the batch.
 */
package com.belvetec.ang.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun NetBanActivity.startFreeBatch(data: JSONObject) {
    startBatch(withContext(Dispatchers.IO) { filterServerIds(data.optBoolean("freeOnly")) })
}
