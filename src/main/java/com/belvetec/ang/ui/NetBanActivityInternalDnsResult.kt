/*
 * Fetches the leak-test results for an id from bash.ws and parses them as a JSON array. A non-200
 * status throws, and the connection is disconnected in either case.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.netban.readBytesLimited
import org.json.JSONArray

internal suspend fun NetBanActivity.internalDnsResult(id: String): JSONArray {
    val connection = currentConnection("https://bash.ws/dnsleak/test/$id?json=2")
    try {
        if (connection.responseCode != 200) error("Check failed.")
        // The body is capped at 100,000 bytes before parsing.
        return JSONArray(connection.inputStream.use { it.readBytesLimited(100_000).toString(Charsets.UTF_8) })
    } finally {
        connection.disconnect()
    }
}
