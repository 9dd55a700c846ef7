package com.ixtefen.sdk.android.login.guest.backup

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.R
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.requestForPermissions
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.permission.PermissionUtils
import com.ixtefen.sdk.android.storage.PersistentStorage

/**
 * An implementation of [GuestLocalBackup] that reads and writes user data to the legacy
 * backup file on external storage.
 *
 * All operations require the external storage permissions, which can be asked for with
 * [requestPermissions].
 *
 * Example:
 * ```
 * val guestLocalBackup = GuestLegacyLocalBackup(activity = this, dataParser = customParser)
 *
 * guestLocalBackup.requestPermissions { isGranted ->
 *     if (isGranted) {
 *         // Proceed with backup/restore
 *     }
 * }
 * ```
 *
 * @param activity The activity managing data local backup.
 * @param dataParser The parser used for the stored data.
 */
internal class GuestLegacyLocalBackup(
    private val activity: Activity,
    dataParser: PersistentStorage.Parser
) : GuestLocalBackup {

    /**
     * Lazy, so the file path and storage object are built on first use.
     */
    private val persistentStorage by lazy {
        PersistentStorage(
            coroutineScope = activity.lifecycleScope,
            parser = dataParser,
            externalFile = GuestLocalBackupFileManager.v4LegacyFile.toFile(),
        )
    }

    /**
     * Unlike read, this skips the permission check.
     */
    override fun findBackAccount(callback: Callback<Map<String, String>>) {
        persistentStorage.read(callback)
    }

    override fun requestPermissions(callback: (Boolean) -> Unit) {
        activity.requestForPermissions(
            permissions = arrayOf(
                WRITE_EXTERNAL_STORAGE,
                READ_EXTERNAL_STORAGE,
            ),
            rationaleRes = R.string.recover_guest_permission_rationale
        ) {
            // True only when every requested permission was granted. An empty result list also
            // yields true.
            callback(it.all { it.isGranted })
        }
    }

    // Only proceed when permission is granted.
    override fun write(map: Map<String, String>, callback: Callback<String>) {
        if (PermissionUtils.checkWriteExternalStoragePermission(activity, false)) {
            persistentStorage.write(map, callback)
        } else {
            // A missing permission is reported as USER_DENIED_REQUEST. The callback is called on
            // both branches.
            callback.onResult(
                Result.Failure(
                    CommonError.USER_DENIED_REQUEST.withCauseMessage(null)
                )
            )
        }
    }

    override fun read(callback: Callback<Map<String, String>>) {
        if (PermissionUtils.checkReadExternalStoragePermission(activity, false)) {
            persistentStorage.read(callback)
        } else {
            callback.onResult(
                Result.Failure(
                    CommonError.USER_DENIED_REQUEST.withCauseMessage(null)
                )
            )
        }
    }

    /**
     * Without write permission this does nothing, and the caller is not told.
     */
    override fun delete(vararg keys: String) {
        // Only delete from legacy file if permission is granted, otherwise no-op.
        if (PermissionUtils.checkWriteExternalStoragePermission(activity, false)) {
            persistentStorage.delete(*keys)
        }
    }

    override fun clear() {
        // Same as delete: without write permission the clear is skipped silently.
        if (PermissionUtils.checkWriteExternalStoragePermission(activity, false)) {
            persistentStorage.clear()
        }
    }
}
