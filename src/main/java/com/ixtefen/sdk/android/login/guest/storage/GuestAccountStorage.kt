/*
 * Keeps the guest uid and password as user data on one Android AccountManager account. Its type is
 * built from the storage prefix, app id and app variant. write and delete both go through
 * saveToAccountManager, which creates the account on the first write that carries a uid and
 * updates its user data after that. read and clear look up the first account of that type. Errors
 * are passed to ExceptionReporter and become an empty map, null or false instead of being thrown.
 */
package com.ixtefen.sdk.android.login.guest.storage

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.os.Bundle

import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.exts.getStorageNamePrefix
import com.ixtefen.sdk.android.log.ExceptionReporter
import com.ixtefen.sdk.android.storage.Storage
import com.ixtefen.sdk.android.utils.MetaDataProvider

internal class GuestAccountStorage(private val activity: Activity? = null) : BaseGuestStorage(), Storage {

    companion object {
        private val accountType: String
            get() = MSDK.getStorageNamePrefix() + MetaDataProvider.appId + MetaDataProvider.appVariant
    }

    private val accountManager: AccountManager = AccountManager.get(MSDK.getApplication())

    override fun write(map: Map<String, String>): Boolean {
        return saveToAccountManager(map)
    }

    override fun read(): Map<String, String> {
        return try {
            val account = getAccountFromAccountManager()
            if (account == null || account.type != accountType) {
                emptyMap()
            }else{
                val uidKeyLocal = UIDKey
                val passwordKeyLocal = passwordKey
                // Missing user data becomes an empty string, so when an account exists the map
                // always holds both keys.
                mapOf(
                    uidKeyLocal to (
                            accountManager.getUserData(account, uidKeyLocal) ?: "")
                    ,passwordKeyLocal to (
                            accountManager.getUserData(account, passwordKeyLocal) ?: ""))
            }
        } catch (e:Exception) {
            ExceptionReporter.e(e)
            emptyMap()
        }
    }

    /**
     * Deleting overwrites each key with an empty string instead of removing it, so the
     * account-creation rules of saveToAccountManager apply here too.
     */
    override fun delete(vararg keys: String) {
        val map = mutableMapOf<String, String>()
        keys.forEach {
            map[it] = ""
        }
        write(map)
    }

    override fun clear() {
        val account = getAccountFromAccountManager()
        if (account == null || accountType != account.type) return
        // The overload that takes an Activity is used only when the version check passes and an
        // activity was given; otherwise the deprecated overload is used. Both get null callbacks,
        // so the removal is not awaited.
        if (BuildEnv.Version.isAndroid5Above() && activity != null) {
            accountManager.removeAccount(account, activity, null, null)
        } else {
            @Suppress("DEPRECATION")
            accountManager.removeAccount(account, null, null)
        }
    }

    /**
     * Replaces the base key-by-key delete, so the whole account is removed instead of having its
     * fields blanked.
     */
    override fun deleteAccount() {
        clear()
    }

    /**
     * Only the first account of the type is used; any others are ignored.
     */
    private fun getAccountFromAccountManager(): Account? {
        return try {
            accountManager.getAccountsByType(accountType).run {
                if (isEmpty()) null else this[0]
            }
        } catch (e: Exception) {
            ExceptionReporter.e(e)
            null
        }
    }

    private fun saveToAccountManager(contents: Map<String, String>): Boolean {
        return try {
            val account = getAccountFromAccountManager()
            if (account == null || account.type != accountType) {
                // A new account is only created when a uid is provided
                if (contents.containsKey(UIDKey)) {
                    val uid = contents[UIDKey] ?: ""
                    val password = contents[passwordKey]
                    // The uid becomes the account name. The password is set as the account
                    // password, and it is also stored as user data through the bundle, which holds
                    // every entry of contents.
                    val newAccount = Account(uid, accountType)
                    val bundle = Bundle()
                    contents.forEach {
                        bundle.putString(it.key, it.value)
                    }
                    accountManager.addAccountExplicitly(newAccount, password, bundle)
                }
            } else {
                contents.forEach {
                    accountManager.setUserData(account, it.key, it.value)
                }
            }
            // Returns true whenever no exception is thrown, including when nothing was written
            // because the uid key was absent and no account existed.
            true
        } catch (e: Exception) {
            ExceptionReporter.e(e)
            false
        }
    }

}
