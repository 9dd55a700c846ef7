/*
 * Context helpers cover receiver registration across API levels, encrypted preferences, choosing a
 * storage directory and starting activities without throwing. The activity helpers are layered.
 * startActivitySafelyWithResult adds NEW_TASK where needed and captures any exception.
 * startActivitySafely reduces that to a Boolean. startActivityWithResult maps it to the SDK
 * Result, which openExternalBrowser and openPlayStore return. The remaining properties read system
 * services and the current configuration.
 */
package com.ixtefen.sdk.android.exts

import android.app.Activity
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Configuration
import android.net.Uri
import android.os.Environment

import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.model.PlatformError
import com.ixtefen.sdk.android.permission.PermissionUtils
import com.ixtefen.sdk.android.security.CryptoSharedPreference

import java.io.File

internal fun Context.registerReceiverCompat(
    receiver: BroadcastReceiver,
    filter: IntentFilter,
    export: Boolean = false
) {
    // The flags overload with these constants exists from Android 13. The default export=false
    // gives RECEIVER_NOT_EXPORTED. Older versions use the overload without flags.
    if (BuildEnv.Version.isAndroid13orAbove()) {
        val flags = if (export) Context.RECEIVER_EXPORTED else Context.RECEIVER_NOT_EXPORTED
        registerReceiver(receiver, filter, flags)
    } else {
        registerReceiver(receiver, filter)
    }
}

/* ============================================================== *
 * Secure Shared Preferences
 * ============================================================== */

internal fun Context.getCryptoSharedPreferences(fileName: String): SharedPreferences {
    // Each call builds a new CryptoSharedPreference for fileName.
    return CryptoSharedPreference(this, fileName).getSharedPreferences()
}

/* ============================================================== *
 * Cache Directory
 * ============================================================== */

internal fun Context.getMSDKCacheDir(): File {
    // App-specific external storage is used only when it is mounted and read or write storage
    // permission is held. In that case getExternalFilesDir(null) is tried first, then
    // externalCacheDir. Otherwise filesDir is chosen.
    val dir: File? = when {
        Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
                && (PermissionUtils.checkWriteExternalStoragePermission(this)
                || PermissionUtils.checkReadExternalStoragePermission(this)) -> getExternalFilesDir(null) ?: externalCacheDir
        else -> filesDir
    }
    // cacheDir is the fallback when the chosen directory is null.
    return dir ?: cacheDir
}

/* ============================================================== *
 * Start Activity
 * ============================================================== */

internal fun Context.startActivitySafely(intent: Intent): Boolean {
    return startActivitySafelyWithResult(intent).isSuccess
}

private fun Context.startActivitySafelyWithResult(intent: Intent): kotlin.Result<Unit> {
    // Starting an activity from a non-Activity context throws unless FLAG_ACTIVITY_NEW_TASK is
    // set. This call adds the flag to the caller's Intent itself.
    if (this !is Activity) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    // Any throwable becomes a failed kotlin.Result, for example ActivityNotFoundException when no
    // app handles the intent.
    return runCatching { startActivity(intent) }
}

internal fun Context.startActivityWithResult(
    intent: Intent,
    error: MSDKError = PlatformError.CANNOT_START_ACTIVITY
): Result<String> {
    // On failure, the message attached to the error is the localized message of the exception's
    // cause, which is null when there is no cause.
    return startActivitySafelyWithResult(intent).fold(
        onSuccess = { Result.SUCCESS },
        onFailure = {
            Result.Failure(
                error.withCauseMessage(it.cause?.localizedMessage)
            )
        }
    )
}

internal fun Context.openExternalBrowser(
    url: String,
    flags: Int? = null,
): Result<String> {
    // setFlags replaces the flags, and a null argument clears them to 0. For a non-Activity
    // context, NEW_TASK is still added afterwards by startActivitySafelyWithResult.
    val intent = Intent(Intent.ACTION_VIEW)
        .setData(Uri.parse(url))
        .setFlags(flags ?: 0)
    return startActivityWithResult(intent)
}

internal fun Context.openPlayStore(packageName: String): Result<String> {
    val intent = Intent(Intent.ACTION_VIEW)
        .setData(Uri.parse("market://details?id=$packageName"))
    return startActivityWithResult(intent)
}

/* ============================================================== *
 * Notification manager
 * ============================================================== */

internal inline val Context.notificationManager: NotificationManager?
    get() = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager

/* ============================================================== *
 * Orientation
 * ============================================================== */

internal inline val Context.isLandscapeScreen: Boolean
    get() = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

/* ============================================================== *
 * Night Mode
 * ============================================================== */

internal val Context.isNightMode: Boolean
    get() = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
