/*
 * Measures proxy latency as the time until a 204 response arrives, and returns -1 for any other
 * status or any error.
 */
package com.belvetec.ang.ui

import android.os.SystemClock
import java.net.HttpURLConnection

internal fun NetBanActivity.pingValue(): Long {
    var connection: HttpURLConnection? = null
    return try {
        connection = proxiedConnection("https://www.gstatic.com/generate_204")
        // Timing starts after the connection object exists, so the clock covers the request that
        // reading responseCode sends.
        val started = SystemClock.elapsedRealtime()
        if (connection.responseCode == 204) SystemClock.elapsedRealtime() - started else -1L
    } catch (_: Exception) {
        -1L
    } finally {
        connection?.disconnect()
    }
}
