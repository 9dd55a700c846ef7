/*
 * Gives a dialog a Lifecycle driven by its own callbacks so lifecycle-aware observers can follow
 * it. onCreate moves it to CREATED, onStart to RESUMED, and onStop back to CREATED. ON_DESTROY
 * comes only from destroy, which showDialogSafely calls when the host activity is destroyed.
 */
package com.ixtefen.sdk.android.widget

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

open class LifecycleDialog(context: Context, themeResId: Int = 0) : BaseDialog(context, themeResId), LifecycleOwner {
    private val lifecycleRegistry by lazy { LifecycleRegistry(this) }

    override val lifecycle: Lifecycle
        get() = lifecycleRegistry

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        // Dialog has no resume callback, so ON_RESUME follows ON_START at once; onStop mirrors
        // this by sending ON_PAUSE before ON_STOP.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onStop() {
        super.onStop()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
    }

    fun destroy() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    }
}
