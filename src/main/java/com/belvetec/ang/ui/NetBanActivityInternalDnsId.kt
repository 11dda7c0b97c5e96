/*
 * Requests a test id from bash.ws through the activity's current connection and returns it as
 * plain text.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.netban.readBytesLimited

internal suspend fun NetBanActivity.internalDnsId(): String {
    val connection = currentConnection("https://bash.ws/id")
    try {
        if (connection.responseCode != 200) error("Check failed.")
        // At most 100 bytes are read, then whitespace and the surrounding quotes are stripped, so
        // a body of "abc" gives abc.
        return connection.inputStream.use { it.readBytesLimited(100).toString(Charsets.UTF_8).trim().trim('"') }
    } finally {
        connection.disconnect()
    }
}
