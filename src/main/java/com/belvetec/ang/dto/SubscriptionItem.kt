/*
 * One stored subscription: its address, when it was added and last refreshed, and what the last
 * fetch reported.
 */
package com.belvetec.ang.dto

import com.belvetec.ang.netban.NetBanSubscriptionUsage

data class SubscriptionItem(
    var remarks: String = "",
    var url: String = "",
    var addedTime: Long = System.currentTimeMillis(),
    var lastUpdated: Long = 0L,
    var usage: NetBanSubscriptionUsage? = null,
    var webPageUrl: String? = null,
)
