/*
 * Attaches cookies gathered from every registered CookieStorage to outgoing requests. After the
 * response, it parses the Set-Cookie headers and hands the cookies to all of the storages.
 */
package com.ixtefen.sdk.android.http

import com.ixtefen.sdk.android.exts.safeHeader
import okhttp3.Cookie
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

internal class CookiesInterceptor(
    private val cookieStorages: List<CookieStorage>
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val cookies = getCookies(request)
        // With no stored cookies the request passes through untouched, so no empty Cookie header
        // is sent.
        val newRequest = if (cookies.isNotEmpty()) {
            val requestBuilder = request.newBuilder()
            requestBuilder.safeHeader("Cookie", cookies)
            requestBuilder.build()
        } else {
            request
        }

        val response = chain.proceed(newRequest)
        // Cookies are parsed against the request as it reached this interceptor. A host swapped
        // later in the chain by BackupHostInterceptor is not the URL Cookie.parse checks against.
        saveCookies(request, response)

        return response
    }

    /**
     * Joins the name=value pairs from all storages in list order with "; ". Duplicates across
     * storages are kept, and the result is an empty string when there are none.
     */
    private fun getCookies(request: Request): String {
        val url = request.url
        return cookieStorages.asSequence()
            .flatMap { it.getCookies(url) }
            .map { "${it.name}=${it.value}" }
            .joinToString(separator = "; ")
    }

    private fun saveCookies(request: Request, response: Response) {
        val cookieStrings = response.headers("Set-Cookie")
        if (cookieStrings.isEmpty()) {
            return
        }

        // Headers that Cookie.parse rejects yield null and are dropped. Every storage receives the
        // same parsed list.
        val cookies = cookieStrings.mapNotNull { Cookie.parse(request.url, it) }
        cookieStorages.forEach { it.saveCookies(cookies, response) }

    }
}
