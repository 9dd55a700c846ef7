/*
 * Keeps guest account data as one encrypted file in the device's shared MediaStore files
 * collection, and reads it back. A write adds version, package and device id entries to the map,
 * turns the map into text with the parser, encrypts it with the app key, and replaces any existing
 * entry by deleting it and then inserting a new one. A read finds the file by name prefix and
 * relative path, decrypts and parses it, then strips the metadata keys. Find-back gets a Uri from
 * a proxy activity and checks the saved device id and package name before returning data. Public
 * operations launch on the activity's lifecycle scope on the main dispatcher and move IO onto
 * MSDKDispatchers.IO.
 */
package com.ixtefen.sdk.android.login.guest.backup

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.deviceId.DeviceIdManager
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.gson.GsonFactory
import com.ixtefen.sdk.android.lifecycle.getLifecycleScope
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.storage.PersistentStorage
import com.ixtefen.sdk.android.utils.MetaDataProvider
import com.ixtefen.sdk.android.utils.SecurityUtils
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The coroutine scope is delegated to the activity's lifecycle scope, so read, write, delete and
 * clear launch their work there.
 */
@SuppressLint("Recycle")
class GuestDefaultLocalBackup(
    internal val activity: Activity,
    private val dataParser: PersistentStorage.Parser
) : GuestLocalBackup, CoroutineScope by activity.getLifecycleScope() {

    override fun findBackAccount(callback: Callback<Map<String, String>>) {
        // A failure from the proxy activity is passed on unchanged. On success, a file that fails
        // verification still produces Result.Success, but with an empty map.
        FindBackGuestProxyActivity.request(activity) { result ->
            activity.getLifecycleScope().launch(Dispatchers.Main.immediate) {
                when (result) {
                    is Result.Success -> {
                        // The predicate sees the untrimmed map, so the metadata keys are still
                        // present for verification and are removed only afterwards.
                        val accountData = convertAccountData(readAccountDataAsync(result.data)) { data ->
                            val deviceId = data[DEVICE_ID_KEY] ?: ""
                            val packageName = data[PACKAGE_NAME_KEY] ?: ""
                            verifyFindBackAccount(deviceId, packageName)
                        }.run { trimAccountData(this) }

                        callback.onResult(Result.Success(accountData))
                    }
                    is Result.Failure -> callback.onResult(result)
                }
            }
        }
    }

    /**
     * When verification is disabled, this always returns true. Otherwise each saved value is
     * compared only if it is non-empty. For example, an empty saved device id with a matching
     * package gives true, while a differing device id gives false whatever the package is.
     */
    internal suspend fun verifyFindBackAccount(savedDeviceId: String, savedPackageName: String): Boolean {
        if (!MSDK.configs.guestLoginConfigs.enableBackupFileVerification) {
            return true
        }
        if (savedDeviceId.isNotEmpty()) {
            val deviceId = DeviceIdManager.getDeviceId()
            if (savedDeviceId != deviceId) {
                return false
            }
        }
        if (savedPackageName.isNotEmpty()) {
            val packageName = MSDK.application.packageName
            if (savedPackageName != packageName) {
                return false
            }
        }
        return true
    }

    private suspend fun getAccountFileCursor(): Cursor? = withContext(MSDKDispatchers.IO) {
        // DISPLAY_NAME uses a prefix LIKE match, so any name starting with the file's base name
        // matches. RELATIVE_PATH must match exactly.
        activity.contentResolver.query(
            MediaStore.Files.getContentUri("external"),
            arrayOf(
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.RELATIVE_PATH
            ),
            "${MediaStore.Files.FileColumns.DISPLAY_NAME} LIKE ? AND ${MediaStore.Files.FileColumns.RELATIVE_PATH} = ?",
            arrayOf(
                "${GuestLocalBackupFileManager.file.toFile().nameWithoutExtension}%",
                GuestLocalBackupFileManager.relativeFilePath
            ),
            null
        )
    }

    private suspend fun getAccountFileUri(): Uri? = withContext(MSDKDispatchers.IO) {
        // Only the first row is used, and no sort order is given, so with several matching entries
        // the choice follows the provider's order. The result is null when there are no rows or no
        // _ID column.
        getAccountFileCursor()?.use { cursor ->
            if (cursor.moveToFirst()) {
                val contentUri = MediaStore.Files.getContentUri("external")
                val idColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID)
                if (idColumn >= 0) {
                    val id = cursor.getLong(idColumn)
                    ContentUris.withAppendedId(contentUri, id)
                } else {
                    null
                }
            } else {
                null
            }
        }
    }

    private suspend fun readAccountDataAsync(): String = readAccountDataAsync(getAccountFileUri())

    internal suspend fun readAccountDataAsync(uri: Uri?): String {
        // Returns "" when there is no Uri or the stream cannot be opened.
        if (uri == null) return ""
        return withContext(MSDKDispatchers.IO) {
            activity.contentResolver.openInputStream(uri)?.use { inputStream ->
                inputStream.bufferedReader().use { reader ->
                    val encryptedContent = reader.readText()

                    // Decrypt the content
                    val key = MetaDataProvider.getAppKey()
                    val decryptedContent = SecurityUtils.decryptAES(encryptedContent, key)

                    // If decryption yields nothing, fall back to returning the raw content.
                    decryptedContent.ifEmpty {
                        encryptedContent
                    }
                }
            }
        } ?: ""
    }

    internal suspend fun convertAccountData(
        content: String,
        predicate: suspend (Map<String, String>) -> Boolean = { true }
    ): Map<String, String> {
        // The parser turns text into a map. A predicate returning false replaces the result with
        // an empty map. The default predicate accepts everything.
        return dataParser.serialize(content).takeIf { predicate(it) } ?: emptyMap()
    }

    internal fun trimAccountData(data: Map<String, String>): Map<String, String> {
        // Works on a copy, so the caller's map is not changed.
        return data.toMutableMap().apply {
            remove(MSDK_VERSION_CODE_KEY)
            remove(PACKAGE_NAME_KEY)
            remove(DEVICE_ID_KEY)
        }
    }

    private suspend fun saveAccountDataAsync(content: String): Boolean {
        // Deleting first keeps at most one backup entry under this name and path.
        clearAccountDataAsync()
        return withContext(MSDKDispatchers.IO) {
            try {
                // Insert a new backup file entry
                val contentValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, GuestLocalBackupFileManager.file.fileName.toString())
                    put(MediaStore.MediaColumns.MIME_TYPE, "application/octet-stream")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, GuestLocalBackupFileManager.relativeFilePath)
                    // Records this app as the owner of the inserted entry.
                    put(MediaStore.MediaColumns.OWNER_PACKAGE_NAME, activity.packageName)
                }
                val contentResolver = activity.contentResolver
                // A null insert result or a null output stream makes the method return false, and
                // so does any exception thrown in the block.
                val uri = contentResolver.insert(MediaStore.Files.getContentUri("external"), contentValues)
                    ?: return@withContext false

                // Open output stream and write content
                contentResolver.openOutputStream(uri)?.use { outputStream ->
                    // Encrypt the content
                    val key = MetaDataProvider.getAppKey()
                    val encryptedContent = SecurityUtils.encryptAES(content, key)
                    outputStream.write(encryptedContent.encodeToByteArray())
                    outputStream.flush()
                } ?: return@withContext false
                true
            } catch (e: Exception) {
                false
            }
        }
    }

    private suspend fun clearAccountDataAsync() {
        // Deletes only the entry that getAccountFileUri selects. With no match, nothing is done.
        val uri = getAccountFileUri() ?: return
        withContext(MSDKDispatchers.IO) {
            activity.contentResolver.delete(uri, null, null)
        }
    }

    override fun requestPermissions(callback: (Boolean) -> Unit) {
        // Reports the permission as granted at once, without asking the user.
        callback(true)
    }

    override fun read(callback: Callback<Map<String, String>>) {
        launch(Dispatchers.Main.immediate) {
            // Always reports Success, even when no file exists. In that case the parser receives
            // an empty string.
            val content = readAccountDataAsync()
            val map = convertAccountData(content)
            callback.onResult(Result.Success(trimAccountData(map)))
        }
    }

    private suspend fun getAccountFileCount(): Int = withContext(MSDKDispatchers.IO) {
        getAccountFileCursor()?.use { cursor -> cursor.count } ?: 0
    }

    override fun write(map: Map<String, String>, callback: Callback<String>) {
        launch(Dispatchers.Main.immediate) {
            // The metadata entries overwrite any keys with the same names that the caller
            // supplied.
            val mapWithMetadata = map.toMutableMap().apply {
                set(MSDK_VERSION_CODE_KEY, "224")
                set(PACKAGE_NAME_KEY, MSDK.application.packageName)
                set(DEVICE_ID_KEY, DeviceIdManager.getDeviceId())
            }
            // The parser turns the map into text, and saveAccountDataAsync then encrypts that text
            // before writing it.
            val accountDataContent = dataParser.deserialize(mapWithMetadata)
            val isSuccess = saveAccountDataAsync(accountDataContent)
            val result = if (isSuccess) {
                Result.SUCCESS
            } else {
                Result.Failure(CommonError.UNSUPPORTED_OPERATION.withCauseMessage("Failed to write to external storage"))
            }
            callback.onResult(result)
        }
    }

    override fun delete(vararg keys: String) {
        // Works directly on the decrypted text as a JSON object, removes the given top-level keys,
        // and saves the result, which replaces the file. Blank content means there is nothing to
        // edit.
        launch(Dispatchers.Main.immediate) {
            val json = readAccountDataAsync()
            if (json.isBlank()) return@launch
            val jsonObject = JsonParser.parseString(json).asJsonObject
            keys.forEach { key ->
                jsonObject.remove(key)
            }
            val updatedContent = GsonFactory.gson.toJson(jsonObject)
            saveAccountDataAsync(updatedContent)
        }
    }

    override fun clear() {
        // Deletes the backup entry asynchronously, and callers get no completion signal.
        launch(Dispatchers.Main.immediate) {
            clearAccountDataAsync()
        }
    }

    /**
     * These keys are added on every write and stripped from every read result.
     */
    companion object {
        private const val DEVICE_ID_KEY = "device_id"
        private const val MSDK_VERSION_CODE_KEY = "msdk_version_code"
        private const val PACKAGE_NAME_KEY = "package_name"
    }
}
