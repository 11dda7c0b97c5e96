/*
 * Turns a stored connection description into a NetBanDnsProbe.run call. The local port goes in
 * only when the mode is "core", the SOCKS port always goes in, and the resolvers are passed as a
 * string list.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.netban.NetBanDnsProbe
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun internalDnsProbe(
    id: String,
    mode: String,
    active: JSONObject,
    resolvers: JSONArray,
    scope: CoroutineScope
): NetBanDnsProbe.Result {
    return NetBanDnsProbe.run(
        id,
        if (mode == "core") active.getInt("localPort") else null,
        active.getInt("socksPort"),
        (0 until resolvers.length()).map { resolvers.getString(it) },
        // The probe stops once the surrounding scope is no longer active
        { !scope.isActive }
    )
}
