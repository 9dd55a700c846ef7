/*
 * Helpers for both the androidx and the framework Fragment classes: removing a fragment, starting
 * activities only after PackageManagerUtils accepts the intent, one-shot back handling and an
 * orientation check. The start helpers return false without launching when the intent is rejected.
 */
package com.ixtefen.sdk.android.exts

import android.content.Intent
import android.content.res.Configuration

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment

import com.ixtefen.sdk.android.utils.PackageManagerUtils

fun Fragment.finish() {
    if (!isAdded) return
    // commitAllowingStateLoss lets the removal go through even after the activity has saved its
    // state, at the cost of the removal being lost if that state is restored.
    parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
}
@Suppress("DEPRECATION")
fun android.app.Fragment.finish() {
    if (!isAdded) return
    fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
}
fun Fragment.startActivitySafely(intent: Intent): Boolean {
    return if(!PackageManagerUtils.isIntentValid(intent)) false
    else {
        startActivity(intent)
        true
    }
}
@Suppress("DEPRECATION")
fun android.app.Fragment.startActivitySafely(intent: Intent): Boolean {
    return if(!PackageManagerUtils.isIntentValid(intent)) false
    else {
        startActivity(intent)
        true
    }
}
@Suppress("DEPRECATION")
fun android.app.Fragment.startActivityForResultSafely(intent: Intent, requestCode: Int): Boolean {
    return if(!PackageManagerUtils.isIntentValid(intent)) false
    else {
        startActivityForResult(intent, requestCode)
        true
    }
}
@Suppress("DEPRECATION")
fun Fragment.onBackPressed(block: OnBackPressedCallback.() -> Unit) {
    val activity = requireActivity()
    // After the block runs, the callback disables itself and dispatches the back press again, so
    // the next handler or the default behavior takes it and the block runs only once.
    activity.onBackPressed { callback ->
        callback.block()
        callback.isEnabled = false
        activity.onBackPressed()
    }
}
@Suppress("unused")
fun Fragment.isLandscape() : Boolean {
    return resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
}

@Suppress("unused")
fun android.app.Fragment.isLandscape() : Boolean {
    return resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
}
