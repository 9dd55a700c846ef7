/*
 * Wraps framework and AndroidX activity APIs in small extensions used across the SDK. Fragment
 * transactions commit allowing state loss, and operations that can fail return Result values
 * instead of throwing. Lifecycle hooks go through ActivityLifecycleCompat or the AndroidX
 * back-press dispatcher.
 */
package com.ixtefen.sdk.android.exts

import android.app.Activity
import android.app.Application
import android.app.Fragment
import android.content.Intent
import android.view.Window
import androidx.activity.OnBackPressedCallback
import androidx.activity.OnBackPressedDispatcherOwner
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.lifecycle.ActivityLifecycleCompat
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.PlatformError
import com.ixtefen.sdk.android.permission.PermissionRequest
import com.ixtefen.sdk.android.permission.PermissionResult
import com.ixtefen.sdk.android.permission.PermissionsFragment
import com.ixtefen.sdk.android.utils.PackageManagerUtils

/**
 * Appending hashCode gives two live instances of one class different keys, e.g. "a.b.Main:1234";
 * an anonymous class has no qualified name, so its key starts with the colon.
 */
internal val Activity.key get() = "${this::class.qualifiedName.orEmpty()}:${hashCode()}"

internal val Activity.name get() = this::class.qualifiedName.orEmpty()

@Suppress("DEPRECATION")
internal fun Activity.addFragment(fragment: Fragment, tag: String? = null) {
    // No container id is given, so the fragment gets no view slot; commitAllowingStateLoss avoids
    // the exception after state is saved, but the change can be lost on restore.
    fragmentManager.beginTransaction().add(fragment, tag).commitAllowingStateLoss()
}

internal fun FragmentActivity.addFragment(fragment: androidx.fragment.app.Fragment, tag: String? = null) {
    supportFragmentManager.beginTransaction().add(fragment, tag).commitAllowingStateLoss()
}

internal fun FragmentActivity.showFragment(
    fragment: androidx.fragment.app.Fragment,
    @IdRes containerId: Int = android.R.id.content,
    tag: String? = null
) {
    // Replace removes any fragment already in the container; the default container is the
    // activity's content root.
    supportFragmentManager.beginTransaction().replace(containerId, fragment, tag).commitAllowingStateLoss()
}

internal inline fun Activity.whenDestroy(crossinline block: (Activity) -> Unit) = ActivityLifecycleCompat.observeActivityLifecycle(
    this,
    object : Application.ActivityLifecycleCallbacks by noOpDelegate() {
        // Only this callback is overridden; every other lifecycle callback comes from
        // noOpDelegate().
        override fun onActivityDestroyed(activity: Activity) {
            block(activity)
        }
    }
)

/**
 * As with any AndroidX registration, call this before the caller reaches STARTED, or it throws.
 */
internal fun ActivityResultCaller.registerForActivityResult(callback: ActivityResultCallback<ActivityResult>): ActivityResultLauncher<Intent> {
    return registerForActivityResult(ActivityResultContracts.StartActivityForResult(), callback)
}

internal inline fun Activity.requestForPermissions(
    permissions: Array<String>,
    @StringRes rationaleRes: Int = 0,
    callback: ActivityResultCallback<List<PermissionResult>>
) = PermissionsFragment.request(this, PermissionRequest(*permissions, rationaleRes = rationaleRes), callback)

internal fun ActivityResultCaller.registerForPermission(callback: ActivityResultCallback<Boolean>): ActivityResultLauncher<String> {
    return registerForActivityResult(ActivityResultContracts.RequestPermission(), callback)
}

internal fun ActivityResultCaller.registerForPermissions(callback: ActivityResultCallback<Map<String, Boolean>>): ActivityResultLauncher<Array<String>> {
    return registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), callback)
}

internal fun ActivityResultLauncher<Intent>.launchSafely(intent: Intent): Result<String> {
    // An intent that fails the check returns CANNOT_START_ACTIVITY without launching.
    if (!PackageManagerUtils.isIntentValid(intent)) {
        return Result.Failure(PlatformError.CANNOT_START_ACTIVITY)
    }
    launch(intent)
    // Success only means the launch was issued; the activity's outcome arrives later through the
    // launcher's callback.
    return Result.SUCCESS
}

/**
 * Sample usage:
 *
 * val backPressedCallback = onBackPressed(enable = true) {
 *     // Handle back press event.
 *     it.isEnabled = false
 * }
 *
 * The primary purpose is to create a [backPressedCallback] instance
 * in case that consumer want to control use of this callback later on.
 * You can disable/enable the [block] anytime.
 */
internal inline fun OnBackPressedDispatcherOwner.onBackPressed(
    enable: Boolean = true,
    crossinline block: (OnBackPressedCallback) -> Unit
): OnBackPressedCallback {
    return object : OnBackPressedCallback(enable) {
        override fun handleOnBackPressed() {
            block.invoke(this)
        }
    }.also {
        // The receiver must also be a LifecycleOwner or the cast throws; with an owner, AndroidX
        // keeps the callback active only while started and drops it on destroy.
        onBackPressedDispatcher.addCallback(this as LifecycleOwner, it)
    }
}

internal inline fun <reified T : Activity> Activity.asActivity(): Result<T> = if (this is T) {
    Result.Success(this)
} else {
    val expected = T::class.qualifiedName
    val actual = this::class.qualifiedName
    // For example, a plain Activity asked for AppCompatActivity reports "The activity
    // android.app.Activity must be inherited from androidx.appcompat.app.AppCompatActivity".
    val error = CommonError.UNSUPPORTED_OPERATION.withCauseMessage("The activity $actual must be inherited from $expected")
    Result.Failure(error)
}

fun AppCompatActivity.requestActionBarOverlay() {
    // The overlay feature is requested only when isAndroid15orAbove() is true, and window features
    // must be requested before content is set.
    if (BuildEnv.Version.isAndroid15orAbove()) supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY)
}
