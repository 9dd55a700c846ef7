package com.ixtefen.sdk.android.gson

import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 * The Gson instances shared by the SDK.
 */
object GsonFactory {
    @JvmStatic
    val gson: Gson = GsonBuilder().create()

    @JvmStatic
    val prettyGson: Gson = GsonBuilder().setPrettyPrinting().create()

    @JvmName("obtainGson")
    fun getGson(): Gson = gson
}
