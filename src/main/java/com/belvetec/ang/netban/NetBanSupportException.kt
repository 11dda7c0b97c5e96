/*
 * Carries an error code string plus an HTTP-style status number.
 */
package com.belvetec.ang.netban

class NetBanSupportException(val code: String, val status: Int) : Exception(code)
