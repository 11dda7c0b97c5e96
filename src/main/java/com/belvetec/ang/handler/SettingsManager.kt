package com.belvetec.ang.handler

object SettingsManager {
    const val DEFAULT_SOCKS_PORT = 10808

    /** The local SOCKS inbound's port: the pref_socks_port setting, else 10808. */
    fun getSocksPort(): Int =
        MmkvManager.decodeSettingsString("pref_socks_port")?.toIntOrNull()?.takeIf { it in 1..65535 } ?: DEFAULT_SOCKS_PORT
}
