/*
 * Buffers probe delays: start opens a run with each distinct id at zero, record stores results,
 * drain hands pending changes out once, and every mutation bumps version.
 */
package com.belvetec.ang.netban

class NetBanProbeUpdates {
    var version: Long = 0
        private set
    private val changed = LinkedHashMap<String, Long>()
    private val latest = LinkedHashMap<String, Long>()
    private var reset: List<String>? = null
    fun start(ids: List<String>) { version++; changed.clear(); latest.clear(); reset = ids.distinct().also { it.forEach { id -> latest[id] = 0L } } }
    fun record(id: String, delay: Long) { version++; changed[id] = delay; latest[id] = delay }
    fun cancel() { version++; reset = null }
    fun latest(id: String) = latest[id]
    /**
     * Changes are copied before clearing, so reset appears only in the first frame after start.
     */
    fun drain(): Frame = Frame(version, reset, changed.toMap()).also { reset = null; changed.clear() }
    data class Frame(val version: Long, val reset: List<String>?, val changes: Map<String, Long>)
}
