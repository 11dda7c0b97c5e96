/*
 * Per-server test result: the last measured delay in milliseconds, zero by default.
 */
package com.belvetec.ang.dto

data class ServerAffiliationInfo(var testDelayMillis: Long = 0L)
