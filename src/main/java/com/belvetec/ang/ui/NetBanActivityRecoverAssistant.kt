package com.belvetec.ang.ui

/**
 * Delegates entirely to assistantClient and keeps no state of its own.
 */
private fun NetBanActivity.recoverAssistantInterrupted() {
    assistantClient.recoverInterrupted()
}
