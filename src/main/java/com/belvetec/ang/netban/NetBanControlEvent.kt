/*
 * Turns a string map into a control event, returning null for any missing, malformed or stale
 * field.
 */
package com.belvetec.ang.netban

internal data class NetBanControlEvent(
    val kind: String,
    val id: String,
    val orderNumber: Int? = null,
) {
    companion object {
        fun parse(data: Map<String, String>, now: Long = System.currentTimeMillis()): NetBanControlEvent? {
            val kind = data["kind"].orEmpty()
            val id = data["id"].orEmpty()
            val published = data["published"]?.toLongOrNull() ?: return null
            // The published time in milliseconds must lie between one hour before now and five
            // minutes after now.
            if (kind !in setOf("support", "orders", "quota", "private") ||
                !Regex("[A-Za-z0-9_:-]{1,120}").matches(id) ||
                published > now + 5 * 60_000 ||
                published < now - 60 * 60_000) return null
            val orderNumber = if (kind == "quota") {
                val raw = data["orderNumber"] ?: return null
                // Exactly six digits with no leading zero, so 100000 to 999999.
                if (!Regex("[1-9][0-9]{5}").matches(raw)) return null
                raw.toIntOrNull() ?: return null
            } else null
            // A quota id must be "quota:" followed by 36 hex digits or hyphens.
            if (kind == "quota" && !Regex("quota:[a-f0-9-]{36}").matches(id)) return null
            return NetBanControlEvent(kind, id, orderNumber)
        }
    }
}
