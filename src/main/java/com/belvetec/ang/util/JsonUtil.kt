/*
 * Wraps one shared Gson. fromJson returns null for null or blank text and for any parse failure,
 * rather than throwing.
 */
package com.belvetec.ang.util

import com.google.gson.Gson
import java.lang.reflect.Type

object JsonUtil {
    private val gson = Gson()
    fun toJson(src: Any?): String = gson.toJson(src)
    fun <T> fromJson(json: String?, type: Type): T? = if (json.isNullOrBlank()) null else runCatching { gson.fromJson<T>(json, type) }.getOrNull()
    fun <T> fromJson(json: String?, type: Class<T>): T? = fromJson(json, type as Type)
}
