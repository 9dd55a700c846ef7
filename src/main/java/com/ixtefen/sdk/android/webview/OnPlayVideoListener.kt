package com.ixtefen.sdk.android.webview

/**
 * Told when a page's video enters or leaves fullscreen.
 */
interface OnPlayVideoListener {
    fun onEnterFullscreen() {}

    fun onExitFullscreen() {}
}
