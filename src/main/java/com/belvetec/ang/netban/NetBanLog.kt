/*
 * Keeps an on-disk log of at most 300 events, each drawn from a fixed set of names and carrying a
 * timestamp and an optional number. init must run first to set the directory and install a crash
 * handler; until then add, read and clear do nothing. Every access goes through locked.
 */
package com.belvetec.ang.netban

import android.content.Context
import java.io.File
import java.io.RandomAccessFile
import org.json.JSONArray
import org.json.JSONObject

/** Fixed local event catalog with no dynamic or message fields. */
object NetBanLog {
    private val allowed = setOf(
        "app_crash", "ui_error", "delivery_direct_ok", "delivery_direct_failed", "delivery_received",
        "delivery_installed", "delivery_import_failed", "delivery_fetch_failed", "commerce_failed",
        "app_open", "connect_start", "connected", "disconnected", "connect_failed", "network_recovery", "health_failed",
        "failover_start", "failover_ok", "failover_none", "probe_start", "probe_result", "free_updated",
        "free_failed", "security_check", "dns_started", "dns_finished", "support_saved", "support_synced",
        "update_check", "update_verified", "update_failed")
    private var initialized = false
    private var directory: File? = null

    @Synchronized
    fun init(context: Context) {
        if (initialized) return
        initialized = true
        val root = File(context.filesDir, "netban-events").also { it.mkdirs() }
        directory = root
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Logs the line number of the first stack frame inside com.belvetec.ang, then passes the
        // error to the previous handler so normal crash handling still runs.
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            val line = error.stackTrace.firstOrNull { it.className.startsWith("com.belvetec.ang") }?.lineNumber?.toLong()
            add("app_crash", line)
            previous?.uncaughtException(thread, error)
        }
    }

    @Synchronized
    private fun <T> locked(block: (File) -> T): T? {
        val root = directory ?: return null
        return try {
            // The channel lock on a separate file also shuts out other processes; any failure
            // makes the call return null.
            RandomAccessFile(File(root, "lock"), "rw").use { lock ->
                lock.channel.lock().use { block(File(root, "events.json")) }
            }
        } catch (e: Exception) {
            null
        }
    }

    fun add(event: String, value: Long? = null) {
        if (event !in allowed) return
        locked { file ->
            val old = try { JSONArray(file.readText()) } catch (e: Exception) { JSONArray() }
            val next = JSONArray()
            // Keeps the newest 299 old entries so the file never exceeds 300. For example, with
            // 300 entries copying starts at index 1.
            for (i in maxOf(0, old.length() - 299) until old.length()) next.put(old.getJSONObject(i))
            next.put(JSONObject().put("at", System.currentTimeMillis()).put("event", event)
                .apply { if (value != null) put("value", value) })
            // Renaming a temporary file replaces events.json whole; a failed rename throws, and
            // locked turns that into a dropped event.
            val temporary = File(file.parentFile, "events.tmp"); temporary.writeText(next.toString())
            check(temporary.renameTo(file))
        }
    }

    fun read(): JSONArray = locked { file -> try { JSONArray(file.readText()) } catch (e: Exception) { JSONArray() } } ?: JSONArray()

    fun clear() { locked { it.writeText("[]") } }
}
