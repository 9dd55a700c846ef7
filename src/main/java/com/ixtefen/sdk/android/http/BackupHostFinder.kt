/*
 * Merges several backup host providers into one, which answers with the first non-null backup host
 * in list order.
 */
package com.ixtefen.sdk.android.http

internal class BackupHostFinder(
    private val providers: List<BackupHostProvider>
) : BackupHostProvider {

    override fun getBackupHost(host: String): String? {
        return providers.firstNotNullOfOrNull { it.getBackupHost(host) }
    }
}
