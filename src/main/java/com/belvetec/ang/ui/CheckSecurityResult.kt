/*
 * Builds a JSON security-status object on the IO dispatcher from a TLS probe and a Cloudflare
 * trace request. The probe runs first and outside the try, so its result lands in both the success
 * and the error object; the trace's ip= line becomes the reported address.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.handler.NetBanPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.text.DateFormat
import java.util.Date
import java.util.Locale

internal suspend fun NetBanActivity.checkSecurityResult(): JSONObject = withContext(Dispatchers.IO) {
    val tlsProbe = checkServerTls()
    var connection: HttpURLConnection? = null
    try {
        connection = proxiedConnection("https://www.cloudflare.com/cdn-cgi/trace")
        // Any non-200 status is thrown so control falls into the catch and returns the error
        // object.
        if (connection.responseCode != 200) throw IllegalStateException()
        val body = connection.inputStream.bufferedReader().use { it.readText() }
        val ip = body.lineSequence()
            .firstOrNull { it.startsWith("ip=") }
            ?.substringAfter("ip=")
            .orEmpty()
        if (ip.isEmpty() || ip.length > 45 || !Regex("[0-9a-fA-F:.]+").matches(ip)) {
            throw IllegalStateException()
        }
        JSONObject()
            .put("tlsProbe", tlsProbe)
            .put("ip", ip)
            .put("https", true)
            .put("checking", false)
            .put("checkedAt", DateFormat.getTimeInstance(DateFormat.SHORT, Locale(if (NetBanPreferences.english()) "en" else "fa")).format(Date()))
    } catch (_: Exception) {
        JSONObject()
            .put("tlsProbe", tlsProbe)
            .put("checking", false)
            .put("error", tr("پاسخ معتبر دریافت نشد؛ نتیجهٔ امنیتی تأیید نشده است.", "No valid response was received; the result is not verified."))
    } finally {
        // Runs on both paths; connection stays null if proxiedConnection itself threw.
        connection?.disconnect()
    }
}
