package com.ixtefen.sdk.android.exts

/**
 * A mutable copy of this map; changes to it leave this map as it is.
 */
fun <K, V> Map<K, V>.asMutableMap(): MutableMap<K, V> = toMutableMap()
