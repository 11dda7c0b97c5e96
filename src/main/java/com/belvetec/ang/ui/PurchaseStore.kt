/*
 * Implements NetBanPurchaseInstaller's store on MMKV storage, counting, adding and removing a
 * group's servers and subscriptions; membership is decided by NetBanPurchaseInstaller.belongs on
 * the server's subscription id or the subscription key.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.dto.SubscriptionItem
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.netban.NetBanPurchaseInstaller

internal class PurchaseStore : NetBanPurchaseInstaller.Store {
    /**
     * A server whose config fails to decode is tested with an empty id.
     */
    override fun count(group: String) = MmkvManager.decodeServerList().count {
        NetBanPurchaseInstaller.belongs(MmkvManager.decodeServerConfig(it)?.subscriptionId.orEmpty(), group)
    }

    override fun configs(text: String, group: String): Int {
        val batch = AngConfigManager.parseBatchConfig(text, group, true)
        // A batch count of zero falls back to parsing the text as a custom config.
        return if (batch > 0) batch else AngConfigManager.parseCustomConfigServer(text, group)
    }

    override fun subscription(url: String, group: String, title: String): Int {
        val subscription = SubscriptionItem(remarks = title, url = url)
        MmkvManager.encodeSubscription(group, subscription)
        // Saves the subscription under the group key first, then returns the count from updating
        // through it.
        return AngConfigManager.updateConfigViaSub(group to subscription)
    }

    /**
     * Removes the group's servers first, then each subscription whose key belongs to the group.
     */
    override fun rollback(group: String) {
        MmkvManager.removeServers(MmkvManager.decodeServerList().filter {
            NetBanPurchaseInstaller.belongs(MmkvManager.decodeServerConfig(it)?.subscriptionId.orEmpty(), group)
        }.toSet())
        MmkvManager.decodeSubscriptions()
            .filter { NetBanPurchaseInstaller.belongs(it.first, group) }
            .forEach { MmkvManager.removeSubscription(it.first) }
    }
}
