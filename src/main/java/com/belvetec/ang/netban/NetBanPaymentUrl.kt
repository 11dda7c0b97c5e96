/*
 * Accepts a payment link only as a bare https URL on a known gateway host whose path matches that
 * gateway's start page; anything else, even unparseable text, yields false.
 */
package com.belvetec.ang.netban

import java.net.URI
import java.net.URLDecoder
import java.util.Locale

object NetBanPaymentUrl {
    fun valid(value: String): Boolean = try {
        val uri = URI(value)
        // Length, scheme, credentials, port (default or 443) and fragment are checked before the
        // host, which is lowercased with the root locale so PAY.PEXN.IR matches.
        value.length <= 4096 && uri.scheme == "https" && uri.userInfo == null && uri.port in setOf(-1, 443) && uri.fragment == null && when (uri.host?.lowercase(Locale.ROOT)) {
            "pay.pexn.ir", "sandbox.pexn.ir" -> {
                // Exactly one "authority" query parameter is accepted on the start page
                val entries = uri.rawQuery.orEmpty().split(*charArrayOf()).map { it.split(*charArrayOf(), limit = 2) }
                val authorities = entries.filter { it.firstOrNull() == "authority" }.map { URLDecoder.decode(it.getOrNull(1).orEmpty(), "UTF-8") }
                uri.path == "/payment/start" && authorities.size == 1 && authorities[0].matches(Regex(""))
            }
            "nextpay.org" -> uri.path.orEmpty().matches(Regex("/nx/gateway/payment/[a-fA-F0-9-]{36}"))
            "payment.zarinpal.com", "sandbox.zarinpal.com" -> uri.path.orEmpty().matches(Regex("/pg/StartPay/[A-Za-z0-9-]{20,100}"))
            else -> false
        }
    } catch (e: Exception) {
        // Parse and decode errors become false.
        false
    }
}
