/*
 * Builds the SDK's OkHttp clients and holds the registries their interceptors read: backup host
 * providers, cookie storages, global interceptors and APIs excluded from logging. A lazily built
 * base client owns the disk cache and the dispatcher. Every other client derives from it with a
 * fixed interceptor order. Backup providers and cookie storages are passed on as live lists, so
 * later additions reach clients already built. Global interceptors are read only when a client is
 * built.
 */
package com.ixtefen.sdk.android.http

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.executor.MSDKThreadPools
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.runCatchingError
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.withContext
import okhttp3.Cache
import okhttp3.Dispatcher
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient

object HttpClientManager {

    /**
     * MSDK.application must be set before first access, since the cache directory lives under its
     * cacheDir.
     */
    private val basicClient: OkHttpClient by lazy {
        // 10 * 1024 * 1024 = 10,485,760 bytes, i.e. a 10 MiB disk cache.
        val cacheSize = (10 * 1024 * 1024).toLong()
        val cache = Cache(
            directory = File(MSDK.application.cacheDir, "msdk_http_cache"),
            maxSize = cacheSize
        )
        OkHttpClient.Builder()
            .dispatcher(Dispatcher(MSDKThreadPools.default))
            .cache(cache)
            .build()
    }

    /**
     * Built once on first use, so global interceptors added afterwards never reach it.
     */
    private val defaultClient: OkHttpClient by lazy {
        defaultConfigs(basicClient.newBuilder()).build()
    }
    private val backupHostProviders = mutableListOf<BackupHostProvider>()
    /**
     * Wraps the live backupHostProviders list, so providers added later are seen by existing
     * clients and by autoSwitchHost.
     */
    internal val backupHostFinder = BackupHostFinder(backupHostProviders)
    private val cookieStorages = mutableListOf<CookieStorage>()
    private val filterLoggingApis = mutableSetOf<String>()
    private val globalInterceptors = mutableSetOf<Interceptor>()

    /**
     * A derived client shares defaultClient's cache, dispatcher and connection pool. Its extra
     * interceptors run after BackupHostInterceptor and before the global ones.
     */
    internal fun buildClient(vararg interceptors: Interceptor): OkHttpClient {
        if (interceptors.isEmpty()) {
            return defaultClient
        }

        return defaultConfigs(defaultClient.newBuilder(), *interceptors).build()
    }

    fun addGlobalInterceptors(vararg interceptors: Interceptor) {
        globalInterceptors.addAll(interceptors)
    }

    private fun defaultConfigs(
        clientBuilder: OkHttpClient.Builder,
        vararg interceptors: Interceptor
    ): OkHttpClient.Builder {
        // Clearing both interceptor lists first keeps SDK interceptors from doubling when the
        // builder comes from defaultClient, which already carries them.
        clientBuilder.readTimeout(60, TimeUnit.SECONDS)
            .connectTimeout(60, TimeUnit.SECONDS)
            .interceptors().clear()
        clientBuilder.networkInterceptors().clear()

        // Cookies are attached before BackupHostInterceptor, so a backup retry carries the same
        // Cookie header. LoggingInterceptor is added last, so it runs for each attempt the backup
        // interceptor makes.
        clientBuilder.addInterceptor(UserAgentInterceptor(UserAgentGenerator::generate))
        clientBuilder.addInterceptor(CookiesInterceptor(cookieStorages))
        clientBuilder.addInterceptor(BackupHostInterceptor(backupHostFinder))
        interceptors.forEach { clientBuilder.addInterceptor(it) }
        globalInterceptors.forEach { clientBuilder.addInterceptor(it) }
        clientBuilder.addInterceptor(LoggingInterceptor(filterLoggingApis))
        return clientBuilder
    }

    /**
     * Returns the bare base client, with cache and dispatcher but none of the SDK interceptors or
     * the 60-second timeouts.
     */
    fun sharedClient(): OkHttpClient {
        return basicClient
    }

    fun addBackupHostProvider(provider: BackupHostProvider) {
        backupHostProviders.add(provider)
    }

    fun addCookieStorage(storage: CookieStorage) {
        cookieStorages.add(storage)
    }

    /**
     * Runs on MSDKDispatchers.IO because Dns.SYSTEM.lookup blocks. Exceptions from the lookup are
     * caught by runCatchingError.
     */
    private suspend fun checkHostConnectivity(host: String): Result<Boolean> = withContext(MSDKDispatchers.IO) {
        runCatchingError {
            Dns.SYSTEM.lookup(host).isNotEmpty()
        }
    }

    /**
     * The URL is kept as-is only if DNS lookup of its host succeeds with at least one address. A
     * failed or empty lookup switches to the backup host, changing only the host part. An
     * unparsable URL or a host with no backup throws CommonError.INVALID_PARAMETERS inside
     * runCatchingError.
     */
    suspend fun autoSwitchHost(url: String): Result<String> = runCatchingError {
        val httpUrl = url.toHttpUrlOrNull()
            ?: throw CommonError.INVALID_PARAMETERS.withCauseMessage("Parse url failed")

        val checkResult = checkHostConnectivity(httpUrl.host)
        if (checkResult is Result.Success && checkResult.data) {
            return@runCatchingError url
        }

        val backupHost =
            backupHostFinder.getBackupHost(httpUrl.host) ?: throw CommonError.INVALID_PARAMETERS.withCauseMessage("Backup host not found")

        httpUrl.newBuilder().host(backupHost).build().toString()
    }

    fun addFilterLoggingApi(vararg apis: String) {
        filterLoggingApis.addAll(apis)
    }

}
