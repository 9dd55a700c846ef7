/*
 * Supplies the key names and the delete path shared by the guest account storages. The uid and
 * password keys are built from the storage name prefix on every access. They switch to the sandbox
 * variants whenever the configured environment is not production. GuestAccount.toMap packs an
 * account under whichever pair is current.
 */
package com.ixtefen.sdk.android.login.guest.storage

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.exts.getStorageNamePrefix
import com.ixtefen.sdk.android.login.model.GuestAccount
import com.ixtefen.sdk.android.storage.StorageDeleter

internal abstract class BaseGuestStorage : StorageDeleter {

    companion object {
        private val guestUidKey: String
            get() = MSDK.getStorageNamePrefix() + ".guest_uid"
        private val guestPasswordKey: String
            get() = MSDK.getStorageNamePrefix() + ".guest_password"
        private val guestUidKeySandbox: String
            get() = MSDK.getStorageNamePrefix() + ".guest_uid_sandbox"
        private val guestPasswordKeySandbox: String
            get() = MSDK.getStorageNamePrefix() + ".guest_password_sandbox"

        val UIDKey: String
            get() = when (MSDK.getConfigs().environment) {
                MSDK.Environment.PRODUCTION -> guestUidKey
                else -> guestUidKeySandbox
            }
        val passwordKey: String
            get() = when (MSDK.getConfigs().environment) {
                MSDK.Environment.PRODUCTION -> guestPasswordKey
                else -> guestPasswordKeySandbox
            }

        fun GuestAccount.toMap(): Map<String, String> = mapOf(
            UIDKey to this.uid,
            passwordKey to this.password
        )
    }

    /**
     * Delete / clear / reset guest account from whole storage options
     */
    open fun deleteAccount(){
        // The keys are read again at call time, so a change of environment between a write and a
        // delete makes the delete target the other pair of entries.
        delete(UIDKey, passwordKey)
    }

}
