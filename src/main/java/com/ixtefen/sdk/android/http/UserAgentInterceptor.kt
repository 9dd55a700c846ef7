/*
 * Appends the provided User-Agent text to any User-Agent the request already carries, separated by
 * a space, and forwards the rebuilt request; the provider is called on every request.
 */
package com.ixtefen.sdk.android.http

import com.ixtefen.sdk.android.exts.safeHeader
import okhttp3.Interceptor
import okhttp3.Response

internal class UserAgentInterceptor(
    private val userAgentProvider: () -> String
) : Interceptor {

    constructor(userAgent: String) : this({ userAgent })

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        val originUserAgent = request.header(USER_AGENT_HEADER).orEmpty()
        // trim removes the leading space when the request had no User-Agent.
        val userAgent = "$originUserAgent ${userAgentProvider()}".trim()

        val req = request.newBuilder()
            .safeHeader(USER_AGENT_HEADER, userAgent)
            .build()
        return chain.proceed(req)
    }

    companion object {
        private const val USER_AGENT_HEADER = "User-Agent"
    }
}
