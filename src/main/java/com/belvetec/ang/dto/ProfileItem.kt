package com.belvetec.ang.dto

/**
 * One server. Link parameters that the core's stream settings use (type, security, sni, path,
 * host, flow, pbk, sid, fp, alpn, ...) are kept as the link names them.
 */
data class ProfileItem(
    val configType: EConfigType,
    var subscriptionId: String = "",
    var addedTime: Long = System.currentTimeMillis(),
    var remarks: String = "",
    var server: String? = null,
    var serverPort: String? = null,
    var password: String? = null,
    var username: String? = null,
    var method: String? = null,
    var obfsPassword: String? = null,
    var portHopping: String? = null,
    var portHoppingInterval: String? = null,
    var params: Map<String, String> = emptyMap(),
)
