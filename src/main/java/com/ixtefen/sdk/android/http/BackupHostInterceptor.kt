/*
 * Retries a request once against a backup host when the first attempt fails with a socket timeout
 * or an unknown host.
 */
package com.ixtefen.sdk.android.http

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import okhttp3.Interceptor
import okhttp3.Response

internal class BackupHostInterceptor(private val backupHostFinder: BackupHostFinder) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        try {
            return chain.proceed(request)
        } catch (e: Exception) {
            // Only these two exceptions trigger the retry; all others are rethrown unchanged. If
            // no provider knows the host, the original exception propagates. The retry swaps only
            // the host and keeps scheme, path and query. A failure of the retry itself propagates
            // with no further attempt.
            if (e is SocketTimeoutException || e is UnknownHostException) {
                val url = request.url
                val backupHost = backupHostFinder.getBackupHost(url.host)
                backupHost ?: throw e
                val backupRequest =
                    request.newBuilder().url(url.newBuilder().host(backupHost).build()).build()
                return chain.proceed(backupRequest)
            }
            throw e
        }
    }
}
