/*
 * Adds chainable helpers to Dialog and a guard that shows a dialog only while its host activity is
 * alive. The activity extension finds the host through ownerActivity or by unwrapping the context.
 * showDialogSafely uses that host to skip finishing or destroyed activities, and dismisses the
 * dialog when the host is destroyed; for a LifecycleDialog it also calls destroy.
 */
package com.ixtefen.sdk.android.widget

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.view.WindowManager
import com.ixtefen.sdk.android.exts.whenDestroy

abstract class BaseDialog(context: Context, themeResId: Int = 0) : Dialog(context, themeResId) {
    fun disableDimBackground(): BaseDialog {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        return this
    }

    fun showSafely(): BaseDialog {
        showDialogSafely()
        return this
    }
}

val Dialog.activity: Activity?
    get() {
        ownerActivity?.let { return it }
        // Unwrap context wrappers until the hosting activity is found
        var current: Context = context
        // A context chain that never reaches an Activity ends the loop and yields null.
        while (current is ContextWrapper) {
            if (current is Activity) {
                return current
            }
            current = current.baseContext
        }
        return null
    }

fun Dialog.showDialogSafely() {
    val hostActivity = activity
    // With no host found, the dialog skips the liveness check and the destroy hook but is still
    // shown.
    if (hostActivity != null) {
        if (hostActivity.isFinishing || hostActivity.isDestroyed) {
            return
        }
        // Dismiss the dialog together with its host activity to avoid leaking the window
        hostActivity.whenDestroy {
            this@showDialogSafely.dismiss()
            (this@showDialogSafely as? LifecycleDialog)?.destroy()
        }
    }
    show()
}
