/*
 * Keeps every server, subscription and setting in separate private SharedPreferences files. MAIN
 * holds the JSON list of server guids and the selected guid. Profiles, raw custom configs and test
 * delays live in their own files keyed by the same guid, so adding or removing a server touches
 * all of them together. init must run before any other call, because every store is opened from
 * the saved application context. Writes use commit, so each write completes before the call
 * returns.
 */
package com.belvetec.ang.handler

import android.content.Context
import android.content.SharedPreferences
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.dto.ServerAffiliationInfo
import com.belvetec.ang.dto.SubscriptionItem
import com.belvetec.ang.util.JsonUtil
import com.google.gson.reflect.TypeToken
import java.util.UUID

/**
 * The app's key-value storage. The MMKV package ships only Android-device native libraries, so the
 * same stores are kept in SharedPreferences, objects as gson JSON.
 */
object MmkvManager {
    private const val KEY_SERVERS = "ANG_CONFIGS"
    private const val KEY_SELECTED = "SELECTED_SERVER"
    private const val KEY_SUBSCRIPTIONS = "SUBSCRIPTIONS"
    /**
     * Application context saved by init; reading any store before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var app: Context

    fun init(context: Context) { app = context.applicationContext }

    /**
     * The named file is looked up again on every access rather than held in a field.
     */
    private fun store(name: String): SharedPreferences = app.getSharedPreferences(name, Context.MODE_PRIVATE)
    private val main get() = store("MAIN")
    private val profiles get() = store("PROFILE_FULL_CONFIG")
    private val raws get() = store("SERVER_RAW")
    private val affiliations get() = store("SERVER_AFF")
    private val subscriptions get() = store("SUB")
    private val settings get() = store("SETTING")

    /**
     * A missing or unreadable list reads as empty; the list is newest-first because
     * encodeServerConfig inserts at index 0.
     */
    @Synchronized fun decodeServerList(): MutableList<String> =
        JsonUtil.fromJson<MutableList<String>>(main.getString(KEY_SERVERS, null), object : TypeToken<MutableList<String>>() {}.type) ?: mutableListOf()

    private fun encodeServerList(list: List<String>) { main.edit().putString(KEY_SERVERS, JsonUtil.toJson(list)).commit() }

    fun decodeServerConfig(guid: String): ProfileItem? =
        if (guid.isBlank()) null else JsonUtil.fromJson(profiles.getString(guid, null), ProfileItem::class.java)

    /** A blank guid stores a new server under a fresh guid; the guid is returned. */
    @Synchronized fun encodeServerConfig(guid: String, config: ProfileItem): String {
        // A random UUID with its dashes removed gives a 32-character hex guid.
        val key = guid.ifBlank { UUID.randomUUID().toString().replace("-", "") }
        profiles.edit().putString(key, JsonUtil.toJson(config)).commit()
        val list = decodeServerList()
        // Re-saving an existing guid keeps its place in the list; only new guids are added, at the
        // front.
        if (key !in list) { list.add(0, key); encodeServerList(list) }
        // A server stored while nothing is selected becomes the selection.
        if (getSelectServer().isNullOrBlank()) setSelectServer(key)
        return key
    }

    fun decodeServerRaw(guid: String): String? = raws.getString(guid, null)
    fun encodeServerRaw(guid: String, config: String) { raws.edit().putString(guid, config).commit() }

    @Synchronized fun removeServer(guid: String) {
        if (guid.isBlank()) return
        // Removing the selected server clears the selection without choosing another; the next
        // server stored by encodeServerConfig becomes selected.
        if (getSelectServer() == guid) main.edit().remove(KEY_SELECTED).commit()
        encodeServerList(decodeServerList().filter { it != guid })
        // Profile, raw config and delay are removed together, so no entry for the guid is left in
        // any file.
        profiles.edit().remove(guid).commit(); raws.edit().remove(guid).commit(); affiliations.edit().remove(guid).commit()
    }

    /**
     * Each removal takes the lock on its own, so the set is not removed in one locked step.
     */
    fun removeServers(guids: Set<String>) = guids.forEach(::removeServer)

    fun getSelectServer(): String? = main.getString(KEY_SELECTED, null)
    fun setSelectServer(guid: String) { main.edit().putString(KEY_SELECTED, guid).commit() }

    fun decodeServerAffiliationInfo(guid: String): ServerAffiliationInfo? =
        JsonUtil.fromJson(affiliations.getString(guid, null), ServerAffiliationInfo::class.java)

    fun encodeServerTestDelayMillis(guid: String, delay: Long) {
        affiliations.edit().putString(guid, JsonUtil.toJson(ServerAffiliationInfo(delay))).commit()
    }

    fun clearAllTestDelayResults(guids: List<String>?) {
        // A null list commits an empty edit and clears nothing.
        affiliations.edit().apply { guids?.forEach { remove(it) } }.commit()
    }

    /**
     * Every key in the subscription file is read, unreadable entries are skipped, and the result
     * is ordered oldest-added first.
     */
    fun decodeSubscriptions(): List<Pair<String, SubscriptionItem>> = subscriptions.all.keys.mapNotNull { key ->
        decodeSubscription(key)?.let { key to it }
    }.sortedBy { it.second.addedTime }

    fun decodeSubscription(id: String): SubscriptionItem? = JsonUtil.fromJson(subscriptions.getString(id, null), SubscriptionItem::class.java)
    fun encodeSubscription(id: String, item: SubscriptionItem) { subscriptions.edit().putString(id, JsonUtil.toJson(item)).commit() }

    /** Removes the subscription and every server it brought. */
    fun removeSubscription(id: String) {
        subscriptions.edit().remove(id).commit()
        // Servers are matched by the subscriptionId stored in each profile.
        removeServers(decodeServerList().filter { decodeServerConfig(it)?.subscriptionId == id }.toSet())
    }

    /**
     * In SharedPreferences, putting a null string removes the key.
     */
    fun encodeSettings(key: String, value: String?): Boolean = settings.edit().putString(key, value).commit()
    fun encodeSettings(key: String, value: Boolean): Boolean = settings.edit().putBoolean(key, value).commit()
    fun encodeSettings(key: String, value: Set<String>): Boolean = settings.edit().putStringSet(key, value).commit()
    fun decodeSettingsString(key: String): String? = settings.getString(key, null)
    fun decodeSettingsBool(key: String, defaultValue: Boolean = false): Boolean = settings.getBoolean(key, defaultValue)
    fun decodeSettingsStringSet(key: String): Set<String>? = settings.getStringSet(key, null)

    fun encodeStartOnBoot(value: Boolean) { encodeSettings("pref_start_on_boot", value) }
    fun decodeStartOnBoot(): Boolean = decodeSettingsBool("pref_start_on_boot", false)
}
