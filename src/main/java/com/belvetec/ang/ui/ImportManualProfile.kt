/*
 * Copies every JSON key's string value into a map, builds a manual profile from it, and stores
 * that profile via encodeServerConfig.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.netban.NetBanImport
import org.json.JSONObject

internal suspend fun importManualProfile(data: JSONObject): String {
            val fields = data.keys().asSequence().associateWith { data.optString(it) }
            val profile = NetBanImport.manual(fields)
            return MmkvManager.encodeServerConfig("", profile)
        }
