/*
 * Builds a JSON list describing the user's delivered orders and saved subscriptions, with their
 * usage, quota and expiry, and can refresh one entry or look up its portal link. Each entry id
 * starts with "order:" or "sub:", and sources resolves that id to stored subscriptions that have a
 * URL, leaving out the free one. snapshot handles orders first and records the subscription an
 * order maps to, so the later pass over subscriptions does not list it twice. refresh fetches each
 * source again and saves the new usage and portal back to storage, where the next snapshot reads
 * them.
 */
package com.belvetec.ang.netban

import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.NetBanPreferences
import org.json.JSONArray
import org.json.JSONObject

object NetBanSubscriptionInfo {
    /**
     * An id with neither prefix matches nothing, so it gives an empty list.
     */
    private fun sources(id: String) = MmkvManager.decodeSubscriptions().filter { (key, sub) ->
        sub.url.isNotBlank() && key != NetBanPreferences.FREE_ID && when {
            id.startsWith("order:") -> NetBanPurchaseInstaller.belongs(key, "netban-order-${id.removePrefix("order:")}")
            id.startsWith("sub:") -> key == id.removePrefix("sub:")
            else -> false
        }
    }

    fun snapshot(orders: JSONArray): JSONArray {
        // consumed holds the subscription keys already shown under an order.
        val items = JSONArray(); val subs = MmkvManager.decodeSubscriptions(); val consumed = LinkedHashSet<String>()
        // Pairs each server guid with its subscription id. Guids whose config cannot be decoded
        // are dropped.
        val profiles = MmkvManager.decodeServerList().mapNotNull { guid -> MmkvManager.decodeServerConfig(guid)?.let { guid to it.subscriptionId } }
        for (index in 0 until orders.length()) orders.optJSONObject(index)?.let { order ->
            if (order.optString("kind") != "wallet_topup" && order.optBoolean("delivered")) {
                // A subscription is marked consumed only when the order resolves to exactly one.
                // With zero or several matches, those subscriptions are still listed on their own.
                val id = "order:${order.optString("id")}"; val direct = sources(id); if (direct.size == 1) consumed.add(direct[0].first)
                // A blank localized title falls back to titleFa, then to "NetBan".
                val name = order.optString(if (NetBanPreferences.english()) "titleEn" else "titleFa").ifBlank { order.optString("titleFa", "NetBan") }
                items.put(snapshotEntry(profiles, id, name, order))
            }
        }
        subs.forEach { (id, item) ->
            if (id != NetBanPreferences.FREE_ID && id !in consumed && item.url.isNotBlank()) items.put(snapshotEntry(profiles, "sub:$id", item.remarks.ifBlank { "NetBan" }))
        }
        return items
    }

    /**
     * Provider usage, the portal and addedTime are read only when the id resolves to exactly one
     * source. With several sources, server is null and the figures come from the order alone.
     */
    private fun snapshotEntry(profiles: List<Pair<String, String>>, id: String, name: String, order: JSONObject? = null): JSONObject {
        val sources = sources(id); val server = sources.singleOrNull()?.second; val usage = server?.usage
        // Usage stored with the order wins only if it is at least as recent as the provider's report
        val storedLocal = order?.optJSONObject("usage")?.takeIf { it.optLong("reportedAt") >= (usage?.reportedAt ?: 0L) }
        val orderId = if (id.startsWith("order:")) "netban-order-${id.removePrefix("order:")}" else id.removePrefix("sub:")
        val profileIds = profiles.filter { (_, sub) -> if (id.startsWith("order:")) NetBanPurchaseInstaller.belongs(sub, orderId) else sub == orderId }.map { it.first }
        // total is taken from stored usage, then provider usage, then quotaGb. quotaGb is
        // converted at 1073741824 bytes per GB, so 50 becomes 53687091200. It is rejected if it is
        // negative, not finite, or above MAX.
        val total = storedLocal?.optLong("total") ?: usage?.total ?: order?.optDouble("quotaGb", Double.NaN)?.takeIf { it >= 0 && it.isFinite() && it * 1073741824.0 <= NetBanSubscriptionUsage.MAX }?.let { (it * 1073741824.0).toLong() }
        val used = storedLocal?.optLong("used") ?: usage?.used()
        // remaining is set only for a positive total and is floored at zero, so total 10 with used
        // 12 gives 0.
        return JSONObject().put("id", id).put("name", name).put("profileIds", JSONArray(profileIds)).put("used", used ?: JSONObject.NULL)
            .put("upload", if (storedLocal != null) (if (!storedLocal.isNull("upload")) storedLocal.optLong("upload") else JSONObject.NULL) else usage?.upload ?: JSONObject.NULL)
            .put("download", if (storedLocal != null) (if (!storedLocal.isNull("download")) storedLocal.optLong("download") else JSONObject.NULL) else usage?.download ?: JSONObject.NULL)
            .put("total", total ?: JSONObject.NULL)
            .put("remaining", if (total != null && total > 0 && used != null) (total - used).coerceAtLeast(0) else JSONObject.NULL)
            .put("expires", storedLocal?.optLong("expires", 0L)?.takeIf { it > 0 } ?: usage?.expires ?: order?.optLong("expires", 0L)?.takeIf { it > 0 } ?: JSONObject.NULL)
            .put("purchaseAt", order?.optLong("paidAt", 0L)?.takeIf { it > 0 } ?: JSONObject.NULL).put("addedAt", server?.addedTime ?: JSONObject.NULL)
            .put("reportedAt", storedLocal?.optLong("reportedAt") ?: usage?.reportedAt ?: 0L)
            .put("source", if (storedLocal != null || usage != null) "provider" else if (order != null) "managed" else "unknown")
            .put("refreshable", sources.isNotEmpty() || order != null).put("portalAvailable", !server?.webPageUrl.isNullOrBlank())
            .put("canRenew", order?.optBoolean("canRenew") == true).put("orderId", order?.optString("id").orEmpty())
    }

    /**
     * Returns the counts of updated sources and failed sources. require throws when the id has no
     * source. A subscription that was deleted during the fetch is skipped without being counted.
     */
    fun refresh(id: String): Pair<Int, Int> {
        val sources = sources(id); require(sources.isNotEmpty()); var updated = 0; var failed = 0
        sources.forEach { (key, source) -> try {
            val result = NetBanSubscriptionClient.fetch(source.url, true); val current = MmkvManager.decodeSubscription(key) ?: return@forEach
            // Skip if the subscription was changed while fetching
            if (current.url != source.url) return@forEach
            // updated counts only responses that carry usage. A portal URL is saved even when no
            // usage came back.
            if (result.usage != null) { current.usage = result.usage; updated += 1 }
            if (result.portal != null) current.webPageUrl = result.portal
            MmkvManager.encodeSubscription(key, current)
        } catch (e: Exception) { failed += 1 } }
        return updated to failed
    }

    /**
     * Returns a link only when exactly one source matches and its URL passes validHttps.
     */
    fun portal(id: String): String? = sources(id).singleOrNull()?.second?.webPageUrl?.takeIf(NetBanPreferences::validHttps)
}
