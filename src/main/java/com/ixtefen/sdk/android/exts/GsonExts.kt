/*
 * Wraps Gson parsing and serialization so that null, empty or malformed input and any thrown
 * exception yield null, a caller default or an empty string instead of propagating.
 */
package com.ixtefen.sdk.android.exts

import com.google.gson.Gson

inline fun <reified T: Any> Gson.fromJsonOrNull(json: String?): T? {
    if (json.isNullOrEmpty()) return null //ensure json is not null before we parse
    return try {
        // T::class.java carries no generic arguments, so a type like List<Foo> is parsed with
        // erased element types.
        fromJson<T>(json, T::class.java)
    } catch (e: Exception) {
        null
    }
}

@Suppress("UNUSED")
inline fun <reified T: Any> Gson.fromJsonOrElse(json: String?, defaultValue: T): T {
    if (json.isNullOrEmpty()) return defaultValue //ensure json is not null before we parse
    return try {
        fromJson<T>(json, T::class.java)
    } catch (e: Exception) {
        defaultValue
    }
}

fun Gson.toJsonOrElse(obj: Any?, default: String): String {
    if (obj == null) return default
    return try {
        toJson(obj)
    } catch (e: Exception) {
        default
    }
}

fun Gson.toJsonOrEmpty(obj: Any?): String {
    return toJsonOrElse(obj, "")
}
