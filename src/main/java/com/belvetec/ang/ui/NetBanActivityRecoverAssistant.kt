/*
 * Hands recovery of interrupted state to assistantClient's recoverInterrupted.
 */
package com.belvetec.ang.ui

internal fun NetBanActivity.recoverAssistantInterrupted() {
    assistantClient.recoverInterrupted()
}
