/*
 * Keeps a support conversation in private SharedPreferences and reconciles it with a server over
 * HTTP. enqueue stores messages as pending entries tagged with the current generation. sync and
 * register always pull server state first, then post, and every reply goes through applyRemote.
 * applyRemote replaces the stored state but keeps unacknowledged pending messages of the same
 * generation. Preference access locks on this instance, while network calls run outside the lock.
 */
package com.belvetec.ang.netban

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.security.SecureRandom
import java.util.UUID

class NetBanSupport(context: Context) {
    private val prefs = context.getSharedPreferences("netban-support-private", Context.MODE_PRIVATE)
    /**
     * On first use this makes a 64-hex-character bearer token from 32 random bytes and persists
     * it, so later instances reuse it.
     */
    private val token = prefs.getString("capability", null) ?: ByteArray(32).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }.also { prefs.edit().putString("capability", it).commit() }

    fun authorize(connection: HttpURLConnection) = connection.setRequestProperty("Authorization", "Bearer $token")

    @Synchronized fun snapshot(): JSONObject = JSONObject().put("messages", read()).put("ticket", prefs.getString("ticket", "")).put("status", prefs.getString("status", "new")).put("generation", prefs.getLong("generation", 0)).put("profile", profile() ?: JSONObject.NULL)

    private fun profile(): JSONObject? = runCatching { prefs.getString("profile", null)?.let(::JSONObject) }.getOrNull()

    private fun read(): JSONArray = try { JSONArray(prefs.getString("messages", "[]")) } catch (_: Exception) { JSONArray() }

    @Synchronized fun enqueue(text: String, id: String = UUID.randomUUID().toString()) {
        // The id must be 36 characters of lowercase hex and dashes, the form the UUID default
        // produces, and the text must be non-blank and at most 2000 characters.
        require(text.isNotBlank() && text.length <= 2000 && id.matches(Regex("[a-f0-9-]{36}")))
        if (prefs.getString("status", "") == "closed") throw NetBanSupportException("conversation_closed", 409)
        val arr = read()
        // A repeated id returns silently, so retrying the same enqueue adds no duplicate; the 500
        // cap counts all stored messages, not only pending ones.
        for (i in 0 until arr.length()) if (arr.getJSONObject(i).optString("id") == id) return
        require(arr.length() < 500)
        arr.put(JSONObject().put("id", id).put("text", text.trim()).put("role", "user").put("at", System.currentTimeMillis()).put("pending", true).put("generation", prefs.getLong("generation", 0)))
        check(prefs.edit().putString("messages", arr.toString()).commit()); NetBanLog.add("support_saved")
    }

    fun register(details: JSONObject, open: () -> HttpURLConnection) {
        applyRemote(request(open, "GET", null))
        // Reads the generation the first GET stored, so the profile is posted against the server's
        // current epoch.
        val epoch = synchronized(this) { prefs.getLong("generation", 0) }
        applyRemote(request(open, "POST", JSONObject().put("action", "profile").put("profile", details).put("generation", epoch)))
    }

    fun sync(open: () -> HttpURLConnection) {
        applyRemote(request(open, "GET", null))
        // Nothing is sent until a profile exists and the status is open; the pending list is
        // copied under the lock so posting runs without holding it.
        val pending = synchronized(this) { if (profile() == null || prefs.getString("status", "") != "open") emptyList() else read().let { a -> (0 until a.length()).map { a.getJSONObject(it) }.filter { it.optBoolean("pending") } } }
        // These three codes end the loop with a fresh GET so local state matches the server; any
        // other failure propagates and the remaining messages stay pending.
        for (m in pending) try { applyRemote(request(open, "POST", JSONObject().put("id", m.getString("id")).put("text", m.getString("text")).put("generation", m.optLong("generation")))) }
        catch (exception: NetBanSupportException) { if (exception.code in setOf("conversation_closed", "conversation_reset", "support_profile_required")) return applyRemote(request(open, "GET", null)); throw exception }
        applyRemote(request(open, "GET", null)); NetBanLog.add("support_synced")
    }

    @Synchronized private fun applyRemote(result: JSONObject) {
        val epoch = result.optLong("generation")
        val remote = result.getJSONArray("messages")
        val known = buildSet { for (i in 0 until remote.length()) add(remote.getJSONObject(i).getString("id")) }
        val local = read()
        val status = result.optString("status", "open")
        // Keep local pending messages of the same generation that the server has not acknowledged yet
        if (status !in setOf("deleted", "closed") && epoch == prefs.getLong("generation", 0)) for (i in 0 until local.length()) {
            val m = local.getJSONObject(i)
            if (m.optBoolean("pending") && m.optLong("generation") == epoch && m.getString("id") !in known) remote.put(m)
        }
        // The reply overwrites ticket, status and generation, and a reply without a profile
        // removes the stored one.
        val edit = prefs.edit().putString("messages", remote.toString()).putString("ticket", result.optString("ticket")).putString("status", status).putLong("generation", epoch)
        val profile = result.optJSONObject("profile")
        if (profile == null) edit.remove("profile") else edit.putString("profile", profile.toString())
        check(edit.commit())
    }

    private fun request(open: () -> HttpURLConnection, method: String, body: JSONObject?): JSONObject {
        val c = open()
        try {
            c.apply { connectTimeout = 12000; readTimeout = 12000; requestMethod = method; instanceFollowRedirects = false; useCaches = false; authorize(this)
                if (body != null) { doOutput = true; setRequestProperty("Content-Type", "application/json"); outputStream.use { it.write(body.toString().toByteArray()) } } }
            val status = c.responseCode
            // A body over 4,000,000 bytes fails inside readBytesLimited, and a missing stream
            // gives an empty body.
            val bytes = (if (status in 200..299) c.inputStream else c.errorStream)?.use { it.readBytesLimited(4_000_000) } ?: ByteArray(0)
            val json = runCatching { JSONObject(bytes.toString(Charsets.UTF_8)) }.getOrNull()
            // Only 200 counts as success, so other 2xx codes still throw; the server's error field
            // becomes the code, else support_unavailable.
            if (status != 200) throw NetBanSupportException(json?.optString("error").orEmpty().ifEmpty { "support_unavailable" }, status)
            return json ?: throw NetBanSupportException("response_invalid", 502)
        } finally { c.disconnect() }
    }
}

fun InputStream.readBytesLimited(limit: Int): ByteArray = ByteArrayOutputStream().use { output ->
    val buffer = ByteArray(8192)
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        // Checked before writing, so output never exceeds limit; exactly limit bytes is accepted.
        check(output.size() + read <= limit)
        output.write(buffer, 0, read)
    }
    output.toByteArray()
}
