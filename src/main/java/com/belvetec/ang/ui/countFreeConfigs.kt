package com.belvetec.ang.ui

private suspend fun NetBanActivity.countFreeConfigs(source: String, push: Boolean): Int = try {
    val preferMine = source.isNotEmpty()
    val sources = if (preferMine) listOf(source) else listOf(
        "https://cdn.jsdelivr.net/gh/example-owner/Free-v2ray-Configs@main/secure/configs.txt",
        "https://fastly.jsdelivr.net/gh/example-owner/Free-v2ray-Configs@main/secure/configs.txt"
    )
    // Sources are tried in order; the first giving non-empty lines wins, and a failing source
    // counts as empty.
    val lines = sources.asSequence().map { raw ->
        try {
            freeLines(fetchSubscriptionText(raw, push)).take(60)
        } catch (_: Exception) {
            emptyList()
        }
    }.firstOrNull { it.isNotEmpty() }.orEmpty()
    // The second argument is true only when the built-in mirrors were used.
    importFree(lines, !preferMine)
} catch (_: Exception) {
    0
}
