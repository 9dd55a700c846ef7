/*
 * Hides and shows an activity's system bars through the AndroidX insets controller, saving the
 * bars' swipe behavior at enter so exit can restore it; entered makes repeated enter or exit calls
 * do nothing.
 */
package com.ixtefen.sdk.android.activity

import android.app.Activity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Hides the system bars of an activity (enter) and shows them again (exit).
 */
open class ActivityImmersiveMode(private val activity: Activity) {

    private var entered = false
    private var previousBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_SWIPE

    open fun enter() {
        // Without this guard a second enter would save the transient behavior as the previous one,
        // and exit would then restore it.
        if (entered) return
        // A missing window returns before entered is set, so a later call can try again.
        val window = activity.window ?: return
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        previousBehavior = controller.systemBarsBehavior
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
        entered = true
    }

    open fun exit() {
        if (!entered) return
        val window = activity.window ?: return
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.show(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior = previousBehavior
        entered = false
    }
}
