/*
 * Adapts the activity into a URL-to-connection function that forwards every call to
 * currentConnection.
 */
package com.belvetec.ang.ui

import java.net.HttpURLConnection

internal class CurrentConnectionRef(
    private val activity: NetBanActivity
) : (String) -> HttpURLConnection {
    override fun invoke(url: String): HttpURLConnection = activity.currentConnection(url)
}
