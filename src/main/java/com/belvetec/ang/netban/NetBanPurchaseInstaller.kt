/*
 * Installs a purchased delivery into a store under a group named after the order id, and returns
 * early if that group already holds entries. The fetched text is cleaned and size-checked. It is
 * then either split line by line into https subscription sources and inline configs, or imported
 * whole. Each source is stored under its own numbered group. Any failure during storing calls
 * rollback on the main group and rethrows.
 */
package com.belvetec.ang.netban

import java.net.URI

object NetBanPurchaseInstaller {
    class Failure(val code: String) : Exception(code)

    interface Store {
        fun configs(text: String, group: String): Int
        fun subscription(url: String, group: String, title: String): Int
        fun count(group: String): Int
        fun rollback(group: String)
    }

    data class Result(val added: Int, val alreadyInstalled: Boolean = false)

    @Throws(Failure::class)
    fun install(id: String, title: String, fetch: () -> String, store: Store): Result {
        /**
         * A malformed id throws IllegalArgumentException rather than Failure.
         */
        require(id.matches(Regex("[a-f0-9-]{36}")))
        val group = "netban-order-$id"
        /**
         * A repeat install therefore adds nothing and returns Result(0, true).
         */
        if (store.count(group) > 0) return Result(0, true)
        val data = NetBanImport.clean(fetch())
        if (data.isBlank() || data.length > 100_000) throw Failure("delivery_invalid")
        val configs = mutableListOf<String>()
        val sources = mutableListOf<String>()
        // Line lists are split into https subscription sources and inline configs; JSON and WireGuard texts are imported whole.
        if (!data.startsWith('{') && !data.startsWith('[') && !data.lineSequence().any { it.trim().equals("[Interface]", true) }) {
            data.lineSequence().map { it.trim() }.filter(String::isNotBlank).distinct().forEach { line ->
                val uri = runCatching { URI(NetBanImport.normalizeLink(line)) }.getOrNull()
                // Lines that fail URI parsing, lack an authority or pass isHttpProxy become inline
                // configs.
                if (uri?.scheme?.lowercase() == "https" && !uri.rawAuthority.isNullOrBlank() && !NetBanImport.isHttpProxy(line)) {
                    sources.add(NetBanImport.normalizeLink(line))
                } else {
                    configs.add(line)
                }
            }
        } else {
            configs.add(data)
        }
        try {
            if (configs.isNotEmpty() && store.configs(configs.joinToString("\n"), group) <= 0) throw Failure("delivery_invalid")
            sources.forEachIndexed { i, url ->
                if (store.subscription(url, "$group-source-$i", title) <= 0) throw Failure("delivery_source_unavailable")
            }
            // A count of zero after importing throws, so the catch below also rolls back.
            return Result(store.count(group).takeIf { it > 0 } ?: throw Failure("delivery_invalid"))
        } catch (error: Exception) {
            store.rollback(group)
            throw error
        }
    }

    /**
     * Matches the main group or any numbered source group, such as "<group>-source-3".
     */
    fun belongs(id: String, group: String): Boolean = id == group || id.startsWith("$group-source-")
}
