/*
 * Completes an assistant request with the control reply, or the client's fallback when fetching it
 * or the first completion fails.
 */
package com.belvetec.ang.ui

import org.json.JSONObject

internal suspend fun NetBanActivity.sendAssistantReply(request: JSONObject) {
    val reply = try { control.assistant(request) } catch (_: Exception) { assistantClient.fallback() }
    try { assistantClient.complete(request, reply) }
    catch (_: Exception) { assistantClient.complete(request, assistantClient.fallback()) }
}
