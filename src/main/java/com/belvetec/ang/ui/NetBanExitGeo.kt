/*
 * Fetches a trace page through the proxy and parses the exit result, or returns null.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.netban.NetBanExitProbe
import java.util.concurrent.CancellationException

internal fun NetBanActivity.exitGeoResult(): NetBanExitProbe.Result? {
    return try {
        NetBanExitProbe.read(proxiedConnection("https://www.cloudflare.com/cdn-cgi/trace"))
    } catch (error: CancellationException) {
        // Rethrown so that coroutine cancellation is not turned into a null result.
        throw error
    } catch (_: Exception) {
        null
    }
}
