/*
 * Joins a directory path and a file name into a File.
 */
package com.ixtefen.sdk.android.login.guest.backup

import java.io.File

internal class GuestLocalBackupFile(
    val filePath: String,
    val fileName: String
) {
    fun toFile(): File = File(filePath, fileName)
}
