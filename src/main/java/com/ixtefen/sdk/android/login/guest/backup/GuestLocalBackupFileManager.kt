package com.ixtefen.sdk.android.login.guest.backup

import android.os.Environment
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.exts.getStorageNamePrefix
import com.ixtefen.sdk.android.utils.MetaDataProvider
import com.ixtefen.sdk.android.utils.PackageManagerUtils
import java.io.File

/**
 * A utility object that provides the locations of guest account backup files on the local file system.
 *
 * It provides two backup files:
 * 1. A legacy file in the root of the primary external storage, inside a directory named after the storage prefix.
 * 2. A file in the public `Documents` directory, inside a directory named after the storage prefix.
 */
internal object GuestLocalBackupFileManager {
    /**
     * An app id of -1 is dropped, so the name is "guest" rather than "guest-1". App id 100 gives
     * "guest100".
     */
    private val legacyBaseFileName
        get() = "guest${MetaDataProvider.getAppIdInt().takeIf { it != -1 } ?: ""}"

    /**
     * An empty customExternalFileName falls back to the app name, e.g. "guest_MyGame".
     */
    private val baseFileName
        get() = "guest_${
            MSDK.configs.guestLoginConfigs.customExternalFileName
                .ifEmpty { PackageManagerUtils.getAppName() }
        }"

    /**
     * Retrieves the legacy backup file, named after the app id, located in the primary
     * external storage directory.
     *
     * @return A [GuestLocalBackupFile] object pointing to the legacy `.dat` backup file.
     */
    val v4LegacyFile
        get() = GuestLocalBackupFile(
            filePath = Environment.getExternalStorageDirectory().absolutePath + File.separator + MSDK.getStorageNamePrefix(),
            fileName = "${legacyBaseFileName}.dat"
        )

    /**
     * Relative to the storage root, with a trailing slash, e.g. "Documents/<prefix>/". The
     * picker's initial URI comes from this, so it should match the directory of file.
     */
    val relativeFilePath
        get() = "${Environment.DIRECTORY_DOCUMENTS}/${MSDK.getStorageNamePrefix()}/"

    /**
     * Retrieves the backup file located in the public `Documents` directory.
     *
     * @return A [GuestLocalBackupFile] object pointing to the `.dat` backup file.
     */
    val file
        get() = GuestLocalBackupFile(
            filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).absolutePath +
                    File.separator + MSDK.getStorageNamePrefix(),
            fileName = "${baseFileName}.dat"
        )
}
