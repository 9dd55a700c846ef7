/*
 * When androidx.startup runs this initializer, it registers a provider that reflectively
 * instantiates the listed JsInterface classes for a given web view, skipping null results.
 */
package com.ixtefen.sdk.android.component

import android.content.Context
import androidx.startup.Initializer
import com.ixtefen.sdk.android.jsInterface.JsInterface
import com.ixtefen.sdk.android.jsInterface.JsInterfaceRegistry
import com.ixtefen.sdk.android.utils.ReflectUtils
import com.ixtefen.sdk.android.webview.InternalWebView
import kotlin.reflect.KClass

interface JsInterfaceComponent : Initializer<Unit> {
    val jsInterfaces: Set<KClass<out JsInterface>>

    /**
     * Each call of this lambda builds new instances, so nothing is created once at startup.
     */
    override fun create(context: Context) = JsInterfaceRegistry.registerProvider { webView ->
        jsInterfaces.mapNotNull {
            ReflectUtils.newInstanceOrNull(
                it.java,
                mapOf(InternalWebView::class.java to webView)
            ) as JsInterface?
        }
    }
}
