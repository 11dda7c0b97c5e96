/*
 * Server kinds and the link prefix each one uses; CUSTOM's empty prefix never matches a link.
 */
package com.belvetec.ang.dto

enum class EConfigType(val scheme: String) {
    VMESS("vmess://"),
    CUSTOM(""),
    SHADOWSOCKS("ss://"),
    SOCKS("socks://"),
    VLESS("vless://"),
    TROJAN("trojan://"),
    WIREGUARD("wireguard://"),
    HYSTERIA2("hysteria2://"),
    HTTP("http://");
}
