/*
 * Told whether logout succeeded; as a fun interface, it takes lambdas.
 */
package com.ixtefen.sdk.android.login.listener

fun interface OnLogoutListener {
    fun onLogout(success: Boolean)
}
