/*
 * Keeps a registry of API hosts keyed by ApiHostType. When a production host lists backup hosts,
 * it also registers that host's backup provider with HttpClientManager, so SDK clients can fall
 * back to it on connection failures.
 */
package com.ixtefen.sdk.android.http

import com.ixtefen.sdk.android.model.ApiHost
import com.ixtefen.sdk.android.model.ApiProductionHost
import com.ixtefen.sdk.android.model.CommonApiHost
import java.util.concurrent.ConcurrentHashMap

object ApiHostManager {

    /**
     * Concurrent map so hosts can be registered and looked up from different threads.
     */
    private val hosts = ConcurrentHashMap<ApiHostType, ApiHost>()

    fun addHost(type: ApiHostType, apiHost: ApiHost) {
        hosts[type] = apiHost
        // Each call with a non-empty backupHost appends another provider, even when the type was
        // already registered. Earlier providers stay and are asked first.
        apiHost.productionHost.let {
            if (it.backupHost.isNotEmpty()) {
                HttpClientManager.addBackupHostProvider(it.backupHostProvider())
            }
        }
    }

    fun addProductionHost(type: ApiHostType, productionHost: ApiProductionHost) {
        addHost(type, ApiHost(productionHost = productionHost))
    }

    fun getHost(type: ApiHostType): ApiHost {
        // An unregistered type gets a new CommonApiHost on every call, and it is never stored.
        return hosts.getOrElse(type) { CommonApiHost() }
    }

    fun getProductionHosts() = hosts.entries.map { it.value.productionHost }

}
