/*
 * Pluggable cookie store that CookiesInterceptor reads before each request and fills after each
 * response.
 */
package com.ixtefen.sdk.android.http

import okhttp3.Cookie
import okhttp3.HttpUrl
import okhttp3.Response

interface CookieStorage {
    fun getCookies(url: HttpUrl): List<Cookie>
    fun saveCookies(cookies: List<Cookie>, response: Response)
    fun clearCookies()
}
