/*
 * Persists session cookies for guest logins and supplies them back to outgoing requests.
 * saveCookies keeps cookies only when the JSON response body has a top-level platform field equal
 * to PlatformType.GUEST. It joins them one per line into a single LoginSharedPref entry, replacing
 * what was there. getCookies returns them only for URLs that contain one of the
 * SecurityApiRegistry strings. clearCookies writes an empty string to the same entry.
 */
package com.ixtefen.sdk.android.login.guest.storage

import com.ixtefen.sdk.android.exts.bodyToReader
import com.ixtefen.sdk.android.exts.isJson
import com.ixtefen.sdk.android.http.CookieStorage
import com.ixtefen.sdk.android.http.SecurityApiRegistry
import com.ixtefen.sdk.android.login.storage.LoginSharedPref
import com.google.gson.stream.JsonReader

import com.ixtefen.sdk.android.model.PlatformType
import okhttp3.Cookie
import okhttp3.HttpUrl
import okhttp3.Response

internal class GuestCookieStorage : CookieStorage {

    companion object {
        private const val GUEST_COOKIE_KEY = "KEY_MSDK_TOKEN_SESSION"
    }

    private val storage = LoginSharedPref.build()

    override fun saveCookies(cookies: List<Cookie>, response: Response) {
        if (response.getPlatform() == PlatformType.GUEST) {
            val str = cookies.joinToString(separator = "\n") { cookie -> cookie.toString() }
            storage.write(GUEST_COOKIE_KEY, str)
        }
    }

    /**
     * Scans only the top-level object and stops at the first "platform" key, skipping all other
     * values. A non-JSON content type, a missing key, a non-integer value or a parse error all
     * give 0.
     */
    private fun Response.getPlatform(): Int {
        return body?.contentType()?.takeIf { it.isJson() }?.let { bodyToReader() }?.let {
            runCatching {
                JsonReader(it).use { reader ->
                    reader.beginObject()
                    var platform: Int? = null
                    while (reader.hasNext()) {
                        if (reader.nextName() == "platform") {
                            platform = reader.nextInt()
                            break
                        } else {
                            reader.skipValue()
                        }
                    }
                    platform
                }
            }.getOrNull()
        } ?: 0
    }

    override fun clearCookies() {
        storage.write(GUEST_COOKIE_KEY, "")
    }

    override fun getCookies(url: HttpUrl): List<Cookie> {
        // Check if request is for session guest
        val isGuest = SecurityApiRegistry.apiSet().any {
            url.toString().contains(it)
        }
        if (isGuest == false) {
            return emptyList()
        }
        // A cleared entry splits into one empty line. Cookie.parse returns null for it and
        // filterNotNull drops it, so the result is an empty list.
        return storage.read(GUEST_COOKIE_KEY).split("\n")
            .map {
                Cookie.parse(url, it)
            }.filterNotNull()
    }

}
