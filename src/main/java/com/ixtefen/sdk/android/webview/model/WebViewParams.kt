package com.ixtefen.sdk.android.webview.model

import android.os.Parcel
import android.os.Parcelable
import android.webkit.WebView
import com.ixtefen.sdk.android.exts.setZoomByGesture
import com.ixtefen.sdk.android.utils.CookieManagerCompat

/**
 * Initialization parameters of an embedded WebView.
 */
open class WebViewParams @JvmOverloads constructor(
    /**
     * Lets the user zoom the page with gestures.
     */
    open val zoomByGesture: Boolean = true,

    /**
     * Accepts cookies, third-party ones included.
     */
    open val supportCookie: Boolean = true,

    /**
     * Keeps the WebView hidden until its first page has finished loading.
     */
    val deferredDisplay: Boolean = false,

    /**
     * Lets the page's media play without a user gesture.
     */
    open val autoPlayMedia: Boolean = true,

    val includeStayTime: Boolean = false,
) : Parcelable {

    open fun applyTo(webView: WebView) {
        webView.setZoomByGesture(zoomByGesture)
        CookieManagerCompat.acceptCookie(supportCookie)
        CookieManagerCompat.acceptThirdPartyCookies(webView, supportCookie)
        webView.settings.mediaPlaybackRequiresUserGesture = !autoPlayMedia
    }

    override fun describeContents(): Int = 0

    /**
     * Order must mirror Creator.createFromParcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (zoomByGesture) 1 else 0)
        dest.writeInt(if (supportCookie) 1 else 0)
        dest.writeInt(if (deferredDisplay) 1 else 0)
        dest.writeInt(if (autoPlayMedia) 1 else 0)
        dest.writeInt(if (includeStayTime) 1 else 0)
    }

    class Creator : Parcelable.Creator<WebViewParams> {
        override fun createFromParcel(parcel: Parcel) = WebViewParams(
            zoomByGesture = parcel.readInt() != 0,
            supportCookie = parcel.readInt() != 0,
            deferredDisplay = parcel.readInt() != 0,
            autoPlayMedia = parcel.readInt() != 0,
            includeStayTime = parcel.readInt() != 0,
        )

        override fun newArray(size: Int) = arrayOfNulls<WebViewParams?>(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WebViewParams> = Creator()
    }
}
