/*
 * Distinct Int event codes; observers match them by plain equality.
 */
package com.ixtefen.sdk.android.utils

object Events {
    const val LOGIN = 1
    const val LOGOUT = 2
    const val CONFIG_CHANGED = 3
}
