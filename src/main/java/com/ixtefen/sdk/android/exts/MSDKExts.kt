/*
 * Extension helpers on MSDK that read its configs, resolve storage names and build do-nothing
 * interface stubs. getStorageName joins the resolved prefix and a file name with a dot: with no
 * custom prefix configured, "prefs" becomes "com.ixtefen.android.msdk.prefs".
 */
package com.ixtefen.sdk.android.exts

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.MSDKConfigs
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy

val MSDK.config: MSDKConfigs get() = this.getConfigs()

/**
 * Order is the configured prefix, then the fallback, then "com.ixtefen.msdk"; empty strings count
 * as absent.
 */
fun MSDK.getStorageNamePrefix(fallback: String = ""): String {
    val customName = getConfigs().customStorageNamePrefix?.takeIfNotEmpty()
    return customName ?: fallback.takeIfNotEmpty() ?: "com.ixtefen.msdk"
}

fun MSDK.getStorageName(fileName: String): String {
    return this.getStorageNamePrefix("com.ixtefen.android.msdk") + "." + fileName
}

/**
 * Builds a dynamic proxy of T whose handler ignores every call; T must be an interface, or
 * Proxy.newProxyInstance rejects it.
 */
@Suppress("UNUSED", "UNCHECKED_CAST")
inline fun <reified T> noOpDelegate(): T = Proxy.newProxyInstance(
    T::class.java.classLoader, arrayOf(T::class.java), InvocationHandler { _, _, _ -> }
) as T
