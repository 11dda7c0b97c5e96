/*
 * Builds a JSON array of installed apps other than this one, each with its package and label,
 * sorted by label ignoring case.
 */
package com.belvetec.ang.ui

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

internal fun NetBanActivity.loadApps() = JSONArray().apply {
    packageManager.getInstalledApplications(0)
        .filter { it.packageName != packageName }
        .map { it.packageName to packageManager.getApplicationLabel(it).toString() }
        .sortedBy { it.second.lowercase(Locale.ROOT) }
        .forEach { put(JSONObject().put("package", it.first).put("label", it.second)) }
}
