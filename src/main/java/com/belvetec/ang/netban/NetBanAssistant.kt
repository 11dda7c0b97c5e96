/*
 * Keeps a local log of user questions and assistant replies as a JSON array in private
 * SharedPreferences, trimmed to the last 100 rows on each save. begin scrubs and stores a question
 * and returns a request with recent history. complete stores one reply per question, then
 * flushHandoffs passes handoff rows to NetBanSupport and marks them queued. snapshot reports, for
 * each handoff row, whether support lists its id as a non-pending message. Every public method
 * except fallback is synchronized, so one read-modify-save sequence cannot interleave with
 * another.
 */
package com.belvetec.ang.netban

import android.content.Context
import android.content.SharedPreferences
import com.belvetec.ang.handler.NetBanPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

internal class NetBanAssistant(context: Context, private val support: NetBanSupport) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("netban-assistant-private", Context.MODE_PRIVATE)

    /**
     * A missing or unparseable stored string yields an empty array.
     */
    private fun read() = runCatching { JSONArray(prefs.getString("messages", "[]")) }.getOrElse { JSONArray() }

    private fun save(rows: JSONArray) {
        val bounded = JSONArray()
        // Keeps only the newest 100 rows; with 130 rows, indices 30 to 129 are kept.
        for (i in maxOf(0, rows.length() - 100) until rows.length()) bounded.put(rows.getJSONObject(i))
        // commit writes synchronously, and check throws if the write fails, so the calling
        // operation fails instead of continuing on unsaved state.
        check(prefs.edit().putString("messages", bounded.toString()).commit())
    }

    @Synchronized
    fun snapshot(): JSONObject {
        val rows = read()
        val messages = support.snapshot().optJSONArray("messages") ?: JSONArray()
        val supportFromUser = (0 until messages.length()).map(messages::getJSONObject).filter { !it.optBoolean("pending") }
        val sent = supportFromUser.map { it.optString("id") }.toSet()
        for (i in 0 until rows.length()) {
            // Removal touches only this freshly read copy, which is never saved, so stored rows
            // keep their handoff text.
            rows.getJSONObject(i).remove("handoffText")
            if (rows.getJSONObject(i).optBoolean("handoff")) {
                // supportId holds the user question's id, so this is true once a non-pending
                // support message carries that id.
                rows.getJSONObject(i).put("supportSent", sent.contains(rows.getJSONObject(i).optString("supportId")))
            }
        }
        return JSONObject().put("messages", rows)
    }

    @Synchronized
    fun recoverInterrupted() {
        val rows = read()
        val last = if (rows.length() > 0) rows.getJSONObject(rows.length() - 1) else return
        // A trailing user row has no reply, meaning begin ran without complete; it is answered
        // with the fallback, which requests a handoff.
        if (last.optString("role") == "user") complete(
            JSONObject().put("id", last.getString("id")).put("question", last.getString("text")),
            fallback(),
        )
        flushHandoffs()
    }

    @Synchronized
    fun begin(text: String, context: JSONObject): JSONObject {
        // Throws IllegalArgumentException for blank or over-long input, and again if scrubbing
        // leaves nothing.
        require(text.isNotBlank() && text.length <= 2_000)
        val clean = NetBanAssistantText.scrub(text)
        require(clean.isNotBlank())
        val rows = read()
        val history = JSONArray()
        // History is built before the new question is appended: up to six earlier rows, each text
        // cut to 1800 characters.
        for (i in maxOf(0, rows.length() - 6) until rows.length()) {
            val item = rows.getJSONObject(i)
            history.put(JSONObject().put("role", item.optString("role"))
                .put("content", item.optString("text").take(1_800)))
        }
        val id = UUID.randomUUID().toString()
        rows.put(JSONObject().put("id", id).put("role", "user")
            .put("text", clean).put("at", System.currentTimeMillis()))
        save(rows)
        // The returned id is what complete later uses to match the reply to this question.
        return JSONObject().put("id", id).put("question", clean).put("history", history)
            .put("context", context).put("language", if (NetBanPreferences.english()) "en" else "fa")
    }

    @Synchronized
    fun complete(request: JSONObject, result: JSONObject) {
        val answer = result.optString("answer")
        check(answer.isNotBlank() && answer.length <= 1_800) { "invalid_answer" }
        val id = request.getString("id")
        val rows = read()
        // A second completion for the same question returns without storing anything or flushing.
        if ((0 until rows.length()).any { rows.getJSONObject(it).optString("replyTo") == id }) return
        val reply = JSONObject().put("id", UUID.randomUUID().toString()).put("replyTo", id)
            .put("role", "assistant").put("text", NetBanAssistantText.scrub(answer))
            .put("at", System.currentTimeMillis()).put("generated", result.optBoolean("generated"))
        // Handoff text is the header, the question cut to 1550 characters, a blank line, and the
        // scrubbed answer cut to 300, all capped at 1990.
        if (result.optBoolean("handoff")) reply.put("handoff", true).put("supportId", id)
            .put("handoffText", ("ارجاع از دستیار NetBan / AI referral\n" +
                "${request.optString("question").take(1_550)}\n\n${NetBanAssistantText.scrub(answer).take(300)}").take(1_990))
        rows.put(reply)
        save(rows)
        flushHandoffs()
    }

    @Synchronized
    fun flushHandoffs() {
        val rows = read()
        var changed = false
        for (i in 0 until rows.length()) {
            val item = rows.getJSONObject(i)
            if (item.optBoolean("handoff") && !item.optBoolean("handoffQueued")) try {
                support.enqueue(item.getString("handoffText"), item.getString("supportId"))
                item.put("handoffQueued", true)
                changed = true
            } catch (e: Exception) {
                // left unqueued so a later flush retries it
            }
        }
        // Saves only when at least one row was newly queued.
        if (changed) save(rows)
    }

    /**
     * Its text follows the language from NetBanPreferences.text, and it always requests a handoff
     * with generated false.
     */
    fun fallback() = JSONObject()
        .put("answer", NetBanPreferences.text(
            "پاسخ مطمئن از هوش مصنوعی دریافت نشد. پرسشت برای پیگیری به پشتیبانی ارجاع می\u200Cشود.",
            "I could not obtain a reliable AI answer. Your question is being referred to support."))
        .put("handoff", true).put("generated", false)
}
