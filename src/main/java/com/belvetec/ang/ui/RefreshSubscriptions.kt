/*
 * Fetches each subscription and passes its text to NetBanProfileRefresh.update with a store
 * adapter backed by MmkvManager. The adapter lists a group's profile ids, protects the selected
 * server, builds a comparison key, removes ids and appends parsed text. Only subscriptions whose
 * update reports a positive count get their timestamp, usage and portal URL saved. The return
 * value is the sum of those counts.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.dto.SubscriptionItem
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.netban.NetBanImport
import com.belvetec.ang.netban.NetBanProfileRefresh
import com.belvetec.ang.netban.NetBanSubscriptionClient
import com.belvetec.ang.util.JsonUtil
import com.belvetec.ang.util.Utils

suspend fun refreshSubscriptions(
    subscriptions: List<Pair<String, SubscriptionItem>>,
): Int {
    val store = object : NetBanProfileRefresh.Store {
        override fun ids(group: String) = MmkvManager.decodeServerList()
            .filter { MmkvManager.decodeServerConfig(it)?.subscriptionId == group }
            .toSet()
        // Only a non-blank selected server id is returned; otherwise the set is empty.
        override fun protectedIds() = setOfNotNull(
            MmkvManager.getSelectServer()?.takeIf(String::isNotBlank),
        )
        // Compares profiles while ignoring subscription, added time and remarks.
        override fun identity(id: String) = MmkvManager.decodeServerConfig(id)?.let {
            // The stored raw text is appended to the JSON, so two profiles whose raw configs
            // differ still get different keys.
            JsonUtil.toJson(it.copy(subscriptionId = "", addedTime = 0, remarks = ""))
        }?.plus(MmkvManager.decodeServerRaw(id).orEmpty())
        override fun remove(ids: Set<String>) {
            MmkvManager.removeServers(ids)
        }
        override fun append(text: String, group: String) {
            val clean = NetBanImport.clean(text)
            // Plain text that is neither JSON nor a link may be an encoded payload.
            val payload = if (clean.startsWith("{") || clean.startsWith("[") ||
                clean.contains("://")
            ) "" else
                runCatching { Utils.decode(clean) }.getOrDefault("")
            // Parsing goes in order: batch parse of the cleaned text, batch parse of the decoded
            // payload, custom parse of the text, then custom parse of the payload. Each later step
            // runs only while the count is still zero or below.
            var count = AngConfigManager.parseBatchConfig(clean, group, true)
            if (count <= 0 && payload.isNotBlank()) {
                count = AngConfigManager.parseBatchConfig(payload, group, true)
            }
            if (count <= 0) {
                count = AngConfigManager.parseCustomConfigServer(clean, group)
            }
            if (count <= 0 && payload.isNotBlank()) {
                AngConfigManager.parseCustomConfigServer(payload, group)
            }
        }
    }
    var imported = 0
    subscriptions.forEach { (id, item) ->
        try {
            val result = NetBanSubscriptionClient.fetch(item.url)
            val count = NetBanProfileRefresh.update(result.text, id, store)
            if (count > 0) {
                item.lastUpdated = System.currentTimeMillis()
                result.usage?.let { item.usage = it }
                result.portal?.let { item.webPageUrl = it }
                MmkvManager.encodeSubscription(id, item)
                imported += count
            }
        } catch (e: Exception) {
            // A failing subscription is skipped.
        }
    }
    return imported
}
