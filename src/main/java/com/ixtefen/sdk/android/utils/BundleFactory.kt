/*
 * Turns one pair, several pairs or a map of strings into a Bundle through the toBundle extensions.
 */
package com.ixtefen.sdk.android.utils

import android.os.Bundle
import com.ixtefen.sdk.android.exts.toBundle

/**
 * Builds Bundles of string values.
 */
object BundleFactory {
    fun createWith(key: String, value: String): Bundle = (key to value).toBundle()

    fun createWith(vararg params: Pair<String, String>): Bundle = params.toList().toBundle()

    fun createWith(params: Map<String, String>): Bundle = params.toBundle()
}
