/*
 * Reads a guest UID and password through a SharedPrefStorage, created by default with crypto off,
 * to which every Storage call is delegated; clear empties that storage.
 */
package com.ixtefen.sdk.android.login.guest.storage

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.exts.getStorageNamePrefix
import com.ixtefen.sdk.android.login.model.GuestAccount
import com.ixtefen.sdk.android.storage.SharedPrefStorage
import com.ixtefen.sdk.android.storage.Storage

/**
 * Persists the guest account credential.
 * Creates a new SharedPrefStorage for this instance.
 */
internal class GuestSharedPrefStorage(
    private val sharedPrefStorage: SharedPrefStorage = SharedPrefStorage(
        fileName = SHARED_PREF_FILE_NAME,
        crypto = false
    )
) : BaseGuestStorage(), Storage by sharedPrefStorage {

    val UID
        get() = read(UIDKey)

    val password
        get() = read(passwordKey)

    /**
     * Each access reads both keys again, so the account reflects whatever the storage currently
     * holds.
     */
    val account: GuestAccount
        get() = GuestAccount(UID, password)

    override fun clear() {
        sharedPrefStorage.clear()
    }

    companion object {
        /**
         * As a getter, the name is rebuilt from the current MSDK prefix on every read.
         */
        internal val SHARED_PREF_FILE_NAME
            get() = "${MSDK.getStorageNamePrefix()}.persist.fallback"
    }

}
