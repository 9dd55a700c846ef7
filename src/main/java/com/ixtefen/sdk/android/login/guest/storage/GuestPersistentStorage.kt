/*
 * Stores guest account data asynchronously in a local backup chosen by OS version.
 * GuestDefaultLocalBackup is used on Android 11 or above and GuestLegacyLocalBackup otherwise, and
 * each gets a GuestDataParser. Reads, writes, deletes and clears are forwarded to that backup
 * unchanged. findBackAccount first asks the backup for permissions, then turns the recovered map
 * into a GuestAccount using the environment-dependent keys from BaseGuestStorage. The parser
 * stores the map as a JSON object nested under the guest_account_info key.
 */
package com.ixtefen.sdk.android.login.guest.storage

import android.app.Activity

import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.gson.GsonFactory
import com.ixtefen.sdk.android.login.guest.backup.GuestDefaultLocalBackup
import com.ixtefen.sdk.android.login.guest.backup.GuestLegacyLocalBackup
import com.ixtefen.sdk.android.login.guest.backup.GuestLocalBackup
import com.ixtefen.sdk.android.login.guest.backup.GuestLocalBackupPermissions
import com.ixtefen.sdk.android.login.model.GuestAccount
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.storage.PersistentStorage
import com.ixtefen.sdk.android.storage.StorageAsync
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * guest account info storage
 * where permissions are needed when finding backup
 */
internal class GuestPersistentStorage(
    activity: Activity,
    private val localBackup: GuestLocalBackup =
        if (BuildEnv.Version.isAndroid11orAbove())
            GuestDefaultLocalBackup(activity, GuestDataParser())
        else
            GuestLegacyLocalBackup(activity, GuestDataParser())
) : BaseGuestStorage(), StorageAsync, GuestLocalBackupPermissions {

    companion object {
        private const val GUEST_ACCOUNT_INFO_JSON_KEY = "guest_account_info"
    }

    /**
     * serialize turns stored text into a map, and deserialize turns a map into text.
     */
    private class GuestDataParser : PersistentStorage.Parser {
        /**
         * Expects text such as {"guest_account_info":{"k":"v"}}, giving k to v. Invalid JSON, a
         * missing wrapper key, or any value that cannot be read as a string makes the whole result
         * an empty map.
         */
        override fun serialize(content: String): Map<String, String> {
            return try {
                val contentParsedJson = JsonParser.parseString(content).asJsonObject
                val dataJson = contentParsedJson.getAsJsonObject(GUEST_ACCOUNT_INFO_JSON_KEY)
                dataJson.entrySet().map {
                    it.key to it.value.asString
                }.toMap()
            } catch (e: Throwable) {
                emptyMap<String, String>()
            }
        }

        /**
         * For example, mapOf("k" to "v") becomes {"guest_account_info":{"k":"v"}}. Any failure
         * gives an empty string.
         */
        override fun deserialize(map: Map<String, String>): String {
            return runCatching {
                val data = GsonFactory.getGson().toJsonTree(map)
                JsonObject().apply {
                    add(GUEST_ACCOUNT_INFO_JSON_KEY, data)
                }.let {
                    GsonFactory.getGson().toJson(it)
                }
            }.getOrElse { "" }
        }
    }

    override fun requestPermissions(callback: (Boolean) -> Unit) =
        localBackup.requestPermissions(callback)

    /**
     * If permission is denied, the callback gets USER_DENIED_REQUEST and the backup is never
     * queried.
     */
    fun findBackAccount(callback: Callback<GuestAccount>) {
        requestPermissions { allowed ->
            if (allowed.not()) {
                val e = CommonError.USER_DENIED_REQUEST.withCauseMessage(null)
                callback.onResult(Result.Failure(e))
                return@requestPermissions
            }
            localBackup.findBackAccount { result: Result<Map<String, String>> ->
                val guestResult = when (result) {
                    is Result.Success -> {
                        // Missing keys become empty strings. A backup written under the other
                        // environment's keys therefore yields a GuestAccount with an empty uid and
                        // password, not a Failure.
                        val uid = result.data[UIDKey] ?: ""
                        val pw = result.data[passwordKey] ?: ""
                        Result.Success(GuestAccount(uid, pw))
                    }

                    is Result.Failure -> result
                }
                callback.onResult(guestResult)
            }
        }
    }

    /**
     * Clears the whole backup instead of deleting only the uid and password keys as the base class
     * does.
     */
    override fun deleteAccount() {
        clear()
    }

    override fun write(key: String, value: String, callback: Callback<String>) {
        localBackup.write(key, value, callback)
    }

    override fun write(map: Map<String, String>, callback: Callback<String>) {
        localBackup.write(map, callback)
    }

    override fun read(callback: Callback<Map<String, String>>) {
        localBackup.read(callback)
    }

    override fun read(key: String, callback: Callback<String>) {
        localBackup.read(key, callback)
    }

    override fun delete(vararg keys: String) {
        localBackup.delete(*keys)
    }

    override fun clear() {
        localBackup.clear()
    }
}
