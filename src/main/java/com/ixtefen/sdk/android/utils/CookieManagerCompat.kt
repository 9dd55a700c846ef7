/*
 * Wraps the WebView CookieManager singleton, fetching it again on each call and doing nothing when
 * it can't be obtained. The nested observer flushes cookies each time its lifecycle resumes.
 */
package com.ixtefen.sdk.android.utils

import android.webkit.CookieManager
import android.webkit.WebView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

object CookieManagerCompat : DefaultLifecycleObserver {

    val isAvailable get() = cookieManager != null

    /**
     * Any exception from getInstance becomes null, so isAvailable reports false and every method
     * below turns into a no-op.
     */
    private val cookieManager
        get() = try {
            CookieManager.getInstance()
        } catch (e: Exception) {
            null
        }

    fun removeAllCookies() {
        // The null callback means the result of the removal is ignored.
        cookieManager?.removeAllCookies(null)
    }

    fun acceptCookie(accept: Boolean) {
        cookieManager?.setAcceptCookie(accept)
    }

    fun acceptThirdPartyCookies(webView: WebView, accept: Boolean) {
        cookieManager?.setAcceptThirdPartyCookies(webView, accept)
    }

    fun sync() {
        cookieManager?.flush()
    }

    class LifecycleObserver : DefaultLifecycleObserver {

        override fun onResume(owner: LifecycleOwner) {
            CookieManagerCompat.sync()
        }
    }
}
