package com.ixtefen.sdk.android.login.guest.backup

/**
 * Asks for what a guest backup needs to read and write its file; the callback gets whether that
 * was granted.
 */
interface GuestLocalBackupPermissions {
    fun requestPermissions(callback: (Boolean) -> Unit)
}
