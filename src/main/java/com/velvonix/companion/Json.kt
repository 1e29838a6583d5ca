/*
 * org.json helpers that build an object from pairs, list an array's objects and render an object
 * as text.
 */
package com.velvonix.companion

import org.json.JSONArray
import org.json.JSONObject

/**
 * Null values are stored as JSONObject.NULL, so the key is kept rather than dropped.
 */
fun json(vararg values: Pair<String, Any?>) = JSONObject().apply { values.forEach { (key, value) -> put(key, value ?: JSONObject.NULL) } }

fun JSONArray.objects() = List(length()) { getJSONObject(it) }

@JvmName("objectsOf") fun objects(array: JSONArray) = array.objects()

@JvmName("linesOf") fun lines(value: JSONObject) = value.lines()

fun JSONObject.lines(): String {
    // When a lines array exists, its entries are joined by newlines; otherwise the whole object is
    // pretty-printed with a two-space indent.
    optJSONArray("lines")?.let { lines -> return (0 until lines.length()).joinToString("\n") { lines.optString(it) } }
    return toString(2)
}
