/*
 * Returns the profile's shared configuration text, used for both text and QR sharing.
 */
package com.belvetec.ang.ui

internal suspend fun NetBanActivity.shareProfileText(id: String): String = sharedConfig(id)
