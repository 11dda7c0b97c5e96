/*
 * Passes the assistant's opening text and JSON context straight to assistantClient.begin.
 */
package com.belvetec.ang.ui

import org.json.JSONObject

internal suspend fun NetBanActivity.beginAssistant(text: String, context: JSONObject) =
    assistantClient.begin(text, context)
