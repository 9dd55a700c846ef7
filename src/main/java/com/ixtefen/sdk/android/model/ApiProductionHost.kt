package com.ixtefen.sdk.android.model

import com.ixtefen.sdk.android.http.BackupHostProvider
import com.ixtefen.sdk.android.utils.MetaDataProvider

/**
 * Provides the domain for production environment.
 *
 * @param host The host for production environment.
 */
class ApiProductionHost(
    val host: String,
    val backupHost: String = "",
    val appIdPrefix: Boolean = true
) {
    private fun buildDomain(host: String): String {
        // With the prefix disabled, the host is used exactly as given.
        if (!appIdPrefix) return host
        val appId = MetaDataProvider.getAppId()
        // With app ID "123" and host "api.example.com" this gives "123.api.example.com". A missing
        // app ID leaves the host bare.
        return if (appId.isEmpty()) host else "${appId}.${host}"
    }

    /**
     * Returns the domain for production environment.
     *
     * The domain is prefixed with the app ID when [appIdPrefix] is enabled and an app ID is available.
     */
    fun domain(): String {
        return buildDomain(host)
    }

    /**
     * Returns the backup host provider for production environment.
     */
    fun backupHostProvider(): BackupHostProvider {
        return BackupHostProvider {
            // A backup is offered only for URLs containing the primary host. It gets the same app
            // ID prefix, and null means no backup.
            if (it.contains(host) && backupHost.isNotEmpty()) buildDomain(backupHost)
            else null
        }
    }
}
