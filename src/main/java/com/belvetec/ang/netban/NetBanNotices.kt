/*
 * Keeps a capped list of notices as one JSON array string in private shared preferences. Each
 * notice is a JSON object keyed by "id" and tagged with a "kind": public, private or announcement.
 * The bootstrap sync, private messages and announcement pushes all go through merge. merge folds
 * new notices over the stored ones, carries over each one's read flag and keeps the newest by
 * "published". read, merge and readAll are synchronized on the object, so one read-modify-write of
 * "items" never interleaves with another.
 */
package com.belvetec.ang.netban

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import org.json.JSONArray
import org.json.JSONObject

/** Notices from the bootstrap, the account's private messages and announcement pushes, with read flags. */
object NetBanNotices {
    /**
     * Most notices kept after a merge; past it, the entries with the lowest "published" are
     * dropped.
     */
    private const val LIMIT = 100
    @Volatile var foreground = false

    private fun prefs(context: Context) = context.getSharedPreferences("netban-notices-private", Context.MODE_PRIVATE)

    /**
     * Defaults to true when never set.
     */
    fun enabled(context: Context) = prefs(context).getBoolean("enabled", true)
    /**
     * commit writes synchronously, so the value is on disk when this returns.
     */
    fun setEnabled(context: Context, value: Boolean) { prefs(context).edit().putBoolean("enabled", value).commit() }

    /**
     * True only when notifications are on for the app and, from API 33, POST_NOTIFICATIONS is
     * granted; below 33 that runtime permission does not exist, so the first check decides alone.
     */
    fun systemAllowed(context: Context): Boolean = NotificationManagerCompat.from(context).areNotificationsEnabled() &&
        (Build.VERSION.SDK_INT < 33 || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)

    /**
     * A missing value parses as "[]", and a stored string that is not a JSON array gives an empty
     * array instead of throwing.
     */
    @Synchronized fun read(context: Context): JSONArray = runCatching { JSONArray(prefs(context).getString("items", "[]")) }.getOrDefault(JSONArray())

    /** Adds notices by id, keeping each one's read flag; the newest LIMIT are kept. */
    @Synchronized private fun merge(context: Context, incoming: List<JSONObject>) {
        // Insertion-ordered map from id to notice, loaded with the stored notices first so that
        // incoming ones replace them by id.
        val items = linkedMapOf<String, JSONObject>()
        read(context).let { old -> for (i in 0 until old.length()) old.getJSONObject(i).let { items[it.getString("id")] = it } }
        // Incoming notices with a missing or blank id are dropped.
        incoming.filter { it.optString("id").isNotBlank() }.forEach { notice ->
            notice.put("read", items[notice.getString("id")]?.optBoolean("read") == true)
            // The incoming object replaces the stored one whole and takes over only its read flag,
            // so a new id, or an id not yet read, is stored with read=false.
            items[notice.getString("id")] = notice
        }
        // Entries without "published" sort as 0, so they go first when trimming; with 105 entries,
        // the 100 highest timestamps stay, saved newest first.
        val kept = items.values.sortedByDescending { it.optLong("published") }.take(LIMIT)
        prefs(context).edit().putString("items", JSONArray(kept).toString()).commit()
    }

    /**
     * Skips array entries that are not JSON objects.
     */
    private fun objects(array: JSONArray) = (0 until array.length()).mapNotNull { array.optJSONObject(it) }

    /**
     * Each message is copied through its text before "kind" is set, so the caller's array is left
     * unchanged.
     */
    fun acceptPrivate(context: Context, messages: JSONArray) =
        merge(context, objects(messages).map { JSONObject(it.toString()).put("kind", "private") })

    fun acceptPush(context: Context, data: Map<String, String>) {
        // A push with no id, or a blank one, is ignored.
        val id = data["id"]?.takeIf { it.isNotBlank() } ?: return
        // Each language field falls back to the plain title or body, then to an empty string;
        // "published" falls back to the time of receipt when it is missing or not a number.
        merge(context, listOf(JSONObject().put("id", id).put("kind", "announcement")
            .put("titleFa", data["titleFa"] ?: data["title"].orEmpty()).put("titleEn", data["titleEn"] ?: data["title"].orEmpty())
            .put("bodyFa", data["bodyFa"] ?: data["body"].orEmpty()).put("bodyEn", data["bodyEn"] ?: data["body"].orEmpty())
            .put("published", data["published"]?.toLongOrNull() ?: System.currentTimeMillis())))
    }

    /** Fetches the public notices (the bootstrap's "notices") and stores them. */
    suspend fun sync(context: Context) {
        val control = NetBanControl(context)
        // The catalog scope is synchronized before the raw bootstrap is read; if synchronize
        // throws, nothing is merged.
        control.synchronize(setOf("catalog"))
        merge(context, objects(control.rawBootstrap().optJSONArray("notices") ?: JSONArray()).map { JSONObject(it.toString()).put("kind", "public") })
    }

    @Synchronized fun readAll(context: Context) {
        val items = read(context)
        // Marks every stored notice read in one write; the order of the list is kept.
        for (i in 0 until items.length()) items.getJSONObject(i).put("read", true)
        prefs(context).edit().putString("items", items.toString()).commit()
    }
}
