package com.ixtefen.sdk.android.login.guest.backup

import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.storage.StorageAsync

/**
 * The guest account backup file on the device's shared storage.
 */
interface GuestLocalBackup : StorageAsync, GuestLocalBackupPermissions {
    /**
     * Reads the account data back from the backup file, for a restore.
     */
    fun findBackAccount(callback: Callback<Map<String, String>>)
}
