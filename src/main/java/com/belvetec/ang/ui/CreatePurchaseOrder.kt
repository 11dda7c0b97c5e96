/*
 * Runs control.createOrder on the IO dispatcher and returns its JSON, possibly null.
 */
package com.belvetec.ang.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun NetBanActivity.createPurchaseOrder(data: JSONObject): JSONObject? = withContext(Dispatchers.IO) {
    control.createOrder(data)
}
