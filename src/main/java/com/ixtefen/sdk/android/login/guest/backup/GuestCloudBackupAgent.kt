/*
 * Backs up the guest SharedPreferences file through Android's key/value backup service, gated by
 * the enableCloudBackup setting. notifyDataChanged asks BackupManager to schedule a backup.
 * onCreate registers one SharedPreferencesBackupHelper under the key "guest". onBackup and
 * onRestore run the helper only while the setting is on; otherwise that pass saves or restores
 * nothing.
 */
package com.ixtefen.sdk.android.login.guest.backup

import android.app.backup.BackupAgentHelper
import android.app.backup.BackupDataInput
import android.app.backup.BackupDataOutput
import android.app.backup.BackupManager
import android.app.backup.SharedPreferencesBackupHelper
import android.os.ParcelFileDescriptor
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.guest.storage.GuestSharedPrefStorage

class GuestCloudBackupAgent : BackupAgentHelper() {
    companion object {
        /**
         * Call this after guest data changes. The system may merge repeated requests and runs
         * onBackup later.
         */
        fun notifyDataChanged() {
            if (MSDK.configs.guestLoginConfigs.enableCloudBackup) {
                BackupManager.dataChanged(MSDK.application.packageName)
                Logger.d("notifyDataChanged: Backup requested.")
            }
        }
    }

    override fun onCreate() {
        addHelper(
            "guest",
            SharedPreferencesBackupHelper(this, GuestSharedPrefStorage.SHARED_PREF_FILE_NAME)
        )
    }

    override fun onBackup(
        oldState: ParcelFileDescriptor,
        data: BackupDataOutput,
        newState: ParcelFileDescriptor
    ) {
        if (MSDK.configs.guestLoginConfigs.enableCloudBackup) {
            super.onBackup(oldState, data, newState)
            Logger.d("onBackup")
        }
    }

    override fun onRestore(
        data: BackupDataInput,
        appVersionCode: Int,
        newState: ParcelFileDescriptor
    ) {
        if (MSDK.configs.guestLoginConfigs.enableCloudBackup) {
            super.onRestore(data, appVersionCode, newState)
            Logger.d("onRestore")
        }
    }

    override fun onRestoreFinished() {
        super.onRestoreFinished()
        Logger.d("onRestoreFinished")
    }
}
