/*
 * Stores a guest uid and password in three stores: the shared-preference store is the primary copy
 * that the getters read, and the account store and persistent store hold secondary copies. Saving
 * writes the primary copy first and writes the secondary copies only if that write succeeds. The
 * persistent copy is written or read only when enableLocalBackup is on. Restoring reads the
 * persistent store and writes the account back into the primary store and the account store.
 * Deleting clears all three stores, and both saving and deleting call
 * GuestCloudBackupAgent.notifyDataChanged.
 */
package com.ixtefen.sdk.android.login.guest

import android.app.Activity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.guest.backup.GuestCloudBackupAgent
import com.ixtefen.sdk.android.login.guest.storage.BaseGuestStorage
import com.ixtefen.sdk.android.login.guest.storage.GuestAccountStorage
import com.ixtefen.sdk.android.login.guest.storage.GuestPersistentStorage
import com.ixtefen.sdk.android.login.guest.storage.GuestSharedPrefStorage
import com.ixtefen.sdk.android.login.model.GuestAccount
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.storage.StorageWriter

internal class GuestAccountManager(activity: Activity) {
    /**
     * The stores are built lazily, so a manager that only reads the primary copy never builds the
     * two activity-bound stores.
     */
    private val guestPersistentStorage by lazy { GuestPersistentStorage(activity) }
    private val guestAccountStorage by lazy { GuestAccountStorage(activity) }
    private val guestSharedPrefStorage by lazy { GuestSharedPrefStorage() }

    /**
     * Only the uid is checked, so a stored uid with an empty password still counts as an account.
     */
    fun hasGuestAccount(): Boolean = guestSharedPrefStorage.UID.isNotEmpty()

    /**
     * The uid is read before clearing so the caller gets back the removed uid, or an empty string
     * if none was stored.
     */
    fun deleteAccount(): String {
        val uid = guestSharedPrefStorage.UID
        val storages = arrayOf<BaseGuestStorage>(
            guestSharedPrefStorage,
            guestPersistentStorage,
            guestAccountStorage
        )
        // Each store is cleared in array order; if one deleteAccount call throws, the stores after
        // it are left untouched.
        storages.forEach { storage ->
            storage.deleteAccount()
        }
        GuestCloudBackupAgent.notifyDataChanged()

        return uid
    }

    fun getUID(): String = guestSharedPrefStorage.UID

    fun getPassword(): String = guestSharedPrefStorage.password

    fun saveAccount(account: GuestAccount): Boolean {
        // The uid must parse as an unsigned Long: "12345" passes, while "-1", "abc" or "" give
        // false without writing anything; the parsed number itself is not used.
        return account.uid.toULongOrNull()?.run {
            saveAccount(guestSharedPrefStorage, account).also { hasSaved ->
                if (hasSaved) {
                    // The secondary save uses the default no-op callback, so its outcome does not
                    // change the returned value.
                    saveAccountToSecondaryStorage(account)

                    // back up the guest account via the cloud backup agent
                    GuestCloudBackupAgent.notifyDataChanged()
                }
            }
        } ?: false
    }

    // save the guest account to the secondary storages
    private fun saveAccountToSecondaryStorage(
        account: GuestAccount,
        callback: Callback<GuestAccount> = Callback {}
    ) {
        // An invalid account is reported as INVALID_PARAMETERS and nothing is written to either
        // secondary store.
        if (!account.isValid) {
            callback.onResult(Result.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage("Guest uid or password is empty")))
            return
        }
        // The account-store write ignores its result and happens whether or not local backup is
        // enabled.
        saveAccount(guestAccountStorage, account)
        if (MSDK.configs.guestLoginConfigs.enableLocalBackup) {
            // The persistent write reports through a callback: success is turned into the account,
            // and a failure is passed on unchanged.
            guestPersistentStorage.write(with(BaseGuestStorage) { account.toMap() }) { result ->
                callback.onResult(
                    when (result) {
                        is Result.Success -> Result.Success(account)
                        is Result.Failure -> result
                    }
                )
            }
        } else {
            callback.onResult(Result.Success(account))
        }
    }

    private fun saveAccount(storageWriter: StorageWriter, account: GuestAccount): Boolean {
        // with(BaseGuestStorage) supplies the receiver in which the toMap extension is resolved,
        // so every store receives the same map shape.
        return storageWriter.write(with(BaseGuestStorage) { account.toMap() })
    }

    fun requestPermissions(callback: (Boolean) -> Unit) {
        guestPersistentStorage.requestPermissions(callback)
    }

    fun backupAccount(callback: Callback<GuestAccount>) {
        // The account saved here is whatever the primary store holds at the moment permission is
        // granted.
        requestPermissions { isAuthorized ->
            if (isAuthorized) {
                val account = guestSharedPrefStorage.account
                saveAccountToSecondaryStorage(account, callback)
            } else {
                val error = CommonError.USER_DENIED_REQUEST.withCauseMessage(null)
                callback.onResult(Result.Failure(error))
            }
        }
    }

    fun findBackAccount(callback: Callback<GuestAccount>) {
        // Restoring needs the persistent store, so it fails at once when local backup is disabled.
        if (!MSDK.configs.guestLoginConfigs.enableLocalBackup) {
            val error = CommonError.INVALID_PARAMETERS.withCauseMessage("enableLocalBackup is false in the MSDK.configs")
            callback.onResult(Result.Failure(error))
        } else {
            Logger.d("find back guest via local")
            guestPersistentStorage.findBackAccount { result ->
                val newResult = when(result) {
                    is Result.Success -> {
                        val guestAccount = result.data
                        when {
                            !guestAccount.isValid -> Result.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage("Guest uid or password is empty"))
                            // Only the primary-store write decides success: if it fails the result
                            // is UNSUPPORTED_OPERATION, and the result of the account-store write
                            // is ignored.
                            saveAccount(guestSharedPrefStorage, guestAccount) -> {
                                // save the account to the cache storages via the guestAccountStorage
                                saveAccount(guestAccountStorage, guestAccount)
                                Result.Success(guestAccount)
                            }
                            else -> Result.Failure(CommonError.UNSUPPORTED_OPERATION.withCauseMessage("Restore guest account failed"))
                        }
                    }
                    is Result.Failure -> result
                }
                callback.onResult(newResult)
            }
        }
    }
}
