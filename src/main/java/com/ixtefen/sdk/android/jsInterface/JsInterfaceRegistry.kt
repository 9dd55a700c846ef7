package com.ixtefen.sdk.android.jsInterface

import com.ixtefen.sdk.android.webview.InternalWebView
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holds the providers whose JS interfaces every new InternalWebView gets.
 */
object JsInterfaceRegistry {

    fun interface JsInterfaceProvider {
        fun provide(webView: InternalWebView): List<JsInterface>
    }

    private val providers = CopyOnWriteArrayList<JsInterfaceProvider>()

    fun registerProvider(provider: JsInterfaceProvider) {
        providers.addIfAbsent(provider)
    }

    fun unregisterProvider(provider: JsInterfaceProvider) {
        providers.remove(provider)
    }

    /**
     * The providers registered now, in order of registration.
     */
    fun providers(): List<JsInterfaceProvider> = providers.toList()
}
