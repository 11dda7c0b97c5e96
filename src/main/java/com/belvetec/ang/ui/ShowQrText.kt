/*
 * Delegates to sharedConfig, exactly as shareProfileText does.
 */
package com.belvetec.ang.ui

internal suspend fun NetBanActivity.showQrText(id: String): String = sharedConfig(id)
