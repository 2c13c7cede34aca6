/*
 * Recursively turns org.json objects and arrays into plain Kotlin maps and lists, replacing
 * JSONObject.NULL with null; other values pass through unchanged.
 */
package com.appsflyer.internal

import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.toMap(): Map<String, Any?> {
    val result = mutableMapOf<String, Any?>()
    // The map keeps the order in which keys() yields the keys.
    keys().forEach { key ->
        result[key] = this[key].convertValue()
    }
    return result
}

private fun JSONArray.toList(): List<Any?> {
    return (0 until length()).map { index ->
        this[index].convertValue()
    }
}

private fun Any.convertValue(): Any? = when (this) {
    is JSONArray -> toList()
    is JSONObject -> toMap()
    JSONObject.NULL -> null
    else -> this
}
