/*
 * Display and unit-conversion helpers. defaultDisplay finds the default display through
 * DisplayManager from Android 11 and through WindowManager on older versions. dp, dpF and sp all
 * convert with the display metrics of MSDK.application, not of any particular Context.
 */
package com.ixtefen.sdk.android.exts

import android.app.Activity
import android.content.Context
import android.hardware.display.DisplayManager
import android.util.TypedValue
import android.view.Display
import android.view.WindowManager

import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.MSDK

import kotlin.math.roundToInt

internal inline val Context.defaultDisplay: Display?
    get() {
        // From Android 11, a display context is created for the default display and its display is
        // returned, which avoids the deprecated WindowManager.defaultDisplay.
        if (BuildEnv.Version.isAndroid11orAbove()) {
            val displayManager = getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
            val display = displayManager?.getDisplay(Display.DEFAULT_DISPLAY)
            return display?.let { createDisplayContext(it) }?.display
        }
        val windowManager: WindowManager? = when {
            // An Activity uses its own windowManager. Other contexts request the service, and a
            // missing service yields null.
            this is Activity -> windowManager
            else -> getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        }
        return windowManager?.let {
            @Suppress("DEPRECATION") it.defaultDisplay
        }
    }

internal inline val Context.screenDensity: Float get() = resources.displayMetrics.density

// Converts a dp value to pixels, rounded to the nearest integer
internal inline val Number.dp: Int
    get() = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        toFloat(),
        MSDK.application.resources.displayMetrics
    ).roundToInt()

/**
 * This is the same conversion as dp without rounding. For example, 1.3 dp at density 2.0 gives 2.6
 * here, while dp gives 3.
 */
internal inline val Number.dpF: Float
    get() = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        toFloat(),
        MSDK.application.resources.displayMetrics
    )

// Converts an sp value to pixels; below API 34 the scaled density is applied directly
@Suppress("DEPRECATION")
internal inline val Number.sp: Float
    get() {
        val value = toFloat()
        val displayMetrics = MSDK.application.resources.displayMetrics
        // From API 34, applyDimension applies nonlinear font scaling for SP, so large sizes can
        // come out smaller than a plain multiplication by scaledDensity.
        if (BuildEnv.Version.sdkInt >= 34) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, displayMetrics)
        }
        // For example, 10 sp at scaledDensity 2.0 gives 10 * 2.0 = 20.0.
        return value * displayMetrics.scaledDensity
    }
