/*
 * Window helpers for the soft keyboard and screen size. On Android 11 and above, adjustInputResize
 * pads the root view by the keyboard inset itself; older versions use the resize soft input mode
 * instead. The size property subtracts navigation bar and display cutout insets from the window
 * bounds, and it backs screenWidth and screenHeight.
 */
package com.ixtefen.sdk.android.exts

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.view.Window
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
import android.view.WindowMetrics
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.ixtefen.sdk.android.BuildEnv

/**
 * solve ime display the window
 */
fun Window.adjustInputResize(rootView: View) {
    // android 11 have WindowInsetsAnimation，proactively adjust padding
    if (BuildEnv.Version.isAndroid11orAbove()) {
        // Without this the decor fits system windows itself and the insets listener below would
        // not see the keyboard inset to handle.
        WindowCompat.setDecorFitsSystemWindows(this, false)
        // Captured once, so each insets pass adds the keyboard height to the original padding
        // instead of stacking onto the previous result.
        val initialPaddingBottom = rootView.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { _, windowInsets ->
            //获取键盘的insets
            val imeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime())
            // 计算实际的padding
            val padBottom = imeInsets.bottom
            // 设置padding
            rootView.setPaddingRelative(
                rootView.paddingStart,
                rootView.paddingTop,
                rootView.paddingEnd,
                initialPaddingBottom + padBottom
            )
            // Returns insets with the IME part zeroed, so child views do not apply the keyboard
            // inset a second time.
            WindowInsetsCompat.Builder(windowInsets)
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.NONE)
                .build()
        }
    } else {
        // Before Android 11 the system resizes the window for the keyboard.
        setSoftInputMode(SOFT_INPUT_ADJUST_RESIZE)
    }
}

val Context.windowManager: WindowManager?
    get() {
        // Inside this branch windowManager resolves to the Activity's own member property, not to
        // this extension, so the getter does not recurse.
        return if (this is Activity) {
            windowManager
        } else {
            // Other contexts ask for the window service; null is returned if it is not a
            // WindowManager.
            val wmService = getSystemService(Context.WINDOW_SERVICE)
            if (wmService is WindowManager) {
                wmService
            } else {
                null
            }
        }
    }

val WindowManager?.size: Point
    get() {
        // A null manager gives a 0 x 0 Point.
        this ?: return Point()
        val point = Point()
        if (BuildEnv.Version.isAndroid11orAbove()) {
            val windowMetrics: WindowMetrics = currentWindowMetrics
            val windowInsets = windowMetrics.windowInsets
            var insets = Insets.toCompatInsets(windowInsets.getInsets(WindowInsets.Type.navigationBars()))
            val cutout = windowInsets.displayCutout
            if (cutout != null) {
                // Takes the larger inset per side, so overlapping navigation bar and cutout insets
                // are counted only once.
                insets = Insets.max(
                    insets,
                    Insets.of(
                        cutout.safeInsetLeft,
                        cutout.safeInsetTop,
                        cutout.safeInsetRight,
                        cutout.safeInsetBottom
                    )
                )
            }
            // Example: bounds of 1080 x 2400 with a bottom bar inset of 126 and a top cutout of 80
            // give 1080 x 2194.
            val insetsWidth = insets.right + insets.left
            val insetsHeight = insets.top + insets.bottom
            point.x = windowMetrics.bounds.width() - insetsWidth
            point.y = windowMetrics.bounds.height() - insetsHeight
        } else {
            defaultDisplay.getSize(point)
        }
        return point
    }

val WindowManager.screenWidth: Int
    get() {
        // Each read recomputes the whole size.
        return size.x
    }

val WindowManager.screenHeight: Int
    get() {
        return size.y
    }
