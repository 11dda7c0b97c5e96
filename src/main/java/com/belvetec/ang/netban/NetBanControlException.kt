/*
 * Exception carrying a code, a status and a retry delay that defaults to zero.
 */
package com.belvetec.ang.netban

internal class NetBanControlException(
    val code: String,
    val status: Int,
    val retryAfterMillis: Long = 0,
) : Exception(code)
