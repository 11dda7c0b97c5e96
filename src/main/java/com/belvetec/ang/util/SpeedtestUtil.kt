package com.belvetec.ang.util

import libv2ray.Libv2ray

object SpeedtestUtil {
    /** The delay through this core config in milliseconds, measured by the core; -1 on failure. */
    fun realPing(config: String): Long = try { Libv2ray.measureOutboundDelay(config) } catch (_: Exception) { -1L }
}
