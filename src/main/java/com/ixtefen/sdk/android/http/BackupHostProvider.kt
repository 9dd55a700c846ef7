package com.ixtefen.sdk.android.http

/**
 * Gives the backup host to use when [host] cannot be reached, or null when it has none.
 */
fun interface BackupHostProvider {
    fun getBackupHost(host: String): String?
}
