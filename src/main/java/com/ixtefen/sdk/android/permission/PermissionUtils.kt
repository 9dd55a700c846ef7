/*
 * Checks and requests runtime permissions. Each public requestPermissions overload wraps its own
 * request mechanism (activity, fragment or result launcher) in a lambda and passes it to one
 * private core. The core checks every name and, when any is denied, either shows a rationale
 * dialog whose OK button runs the lambda or runs it directly. The returned list is the grant state
 * before asking; the user's answer arrives later through the platform or launcher callback. The
 * storage and phone-state checks settle some cases by version or storage kind without asking the
 * platform.
 */
package com.ixtefen.sdk.android.permission

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Fragment
import android.content.Context
import android.content.pm.PackageManager

import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.R

/**
 * Utilities to check permissions.
 *
 */
object PermissionUtils {

    /**
     * Checks if certain [permissionName] is granted.
     */
    fun checkPermissionGranted(context: Context, permissionName: String): Boolean {
        // Below Android 6 permissions are granted at install time, so true is returned without a
        // check.
        return if (BuildEnv.Version.isAndroid6orAbove()) {
            ContextCompat.checkSelfPermission(context, permissionName) == PackageManager.PERMISSION_GRANTED
        } else true
    }

    private fun shouldShowRationale(activity: Activity, permission: String): Boolean {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
    }

    private fun showRationaleDialog(activity: Activity, rationaleRes: Int, requestAction: () -> Unit) {
        AlertDialog.Builder(activity)
            .setMessage(rationaleRes)
            .setPositiveButton(R.string.okay) { dialog, _ ->
                dialog.dismiss()
                // The request starts only from OK; if the dialog is closed another way, nothing is
                // requested.
                requestAction()
            }.show()
    }

    /**
     * Core
     */
    private fun requestPermissions(
        activity: Activity,
        request: PermissionRequest,
        requestAction: () -> Unit
    ): List<PermissionResult> {
        // This is a snapshot taken before anything is asked, and it is returned on every path.
        val results = request.names
            .map { PermissionResult(it, checkPermissionGranted(activity, it)) }
        if (results.any { !it.isGranted }) {
            // A rationale dialog needs both a non-zero string resource and the SDK-wide config
            // flag.
            if (request.rationaleRes != 0 && MSDK.configs.enablePermissionRationaleDialog) {
                for (result: PermissionResult in results) {
                    // The first name the platform wants a rationale for shows one dialog and
                    // returns; OK then requests all names together, granted ones included.
                    if (shouldShowRationale(activity, result.name)) {
                        showRationaleDialog(activity, request.rationaleRes, requestAction)
                        return results
                    }
                }
            }
            // Reached when no rationale is due or allowed. For example, names [A, B] with only A
            // denied and the flag off request both A and B at once.
            requestAction()
        }
        return results
    }

    fun requestPermissions(
        activity: Activity,
        request: PermissionRequest,
        requestCode: Int = 0
    ): List<PermissionResult> {
        return requestPermissions(activity, request) {
            ActivityCompat.requestPermissions(activity, request.names, requestCode)
        }
    }

    fun requestPermissions(
        fragment: Fragment,
        request: PermissionRequest,
        requestCode: Int = 0
    ): List<PermissionResult> {
        // Throws if the fragment is not attached to an activity.
        val activity = fragment.activity!!
        return requestPermissions(activity, request) {
            // On Android 6 and above the fragment makes the request itself, so the answer reaches
            // the fragment's onRequestPermissionsResult; older versions go through the activity.
            if (BuildEnv.Version.isAndroid6orAbove())
                fragment.requestPermissions(request.names, requestCode)
            else ActivityCompat.requestPermissions(activity, request.names, requestCode)
        }
    }

    fun requestPermissions(
        activity: Activity,
        request: PermissionRequest,
        launcher: ActivityResultLauncher<Array<String>>
    ): List<PermissionResult> {
        return requestPermissions(activity, request) {
            launcher.launch(request.names.toList().toTypedArray())
        }
    }

    /**
     * Checks if READ_PHONE_STATE permission is granted.
     */
    fun checkReadPhoneStatePermission(context: Context): Boolean {
        // On Android 10 and above this reports not granted without checking.
        return if (BuildEnv.Version.isAndroid10orAbove()) {
            false
        } else {
            checkPermissionGranted(context, Manifest.permission.READ_PHONE_STATE)
        }
    }

    /**
     * Whether writing is allowed without the WRITE_EXTERNAL_STORAGE permission.
     */
    private fun checkWriteExternalStorageCompat(isAppStorage: Boolean): Boolean {
        // App storage, and any storage on Android 11 and above, counts as writable without the
        // permission.
        if (isAppStorage) return true
        return BuildEnv.Version.isAndroid11orAbove()
    }

    /**
     * Checks if WRITE_EXTERNAL_STORAGE permission is granted.
     */
    fun checkWriteExternalStoragePermission(context: Context, isAppStorage: Boolean = true): Boolean {
        return if (checkWriteExternalStorageCompat(isAppStorage)) {
            true
        } else {
            checkPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    /**
     * Checks if READ_EXTERNAL_STORAGE permission is granted.
     */
    fun checkReadExternalStoragePermission(context: Context, isAppStorage: Boolean = true): Boolean {
        // Reading app storage needs no check; otherwise the permission is checked on every
        // version.
        return if (isAppStorage) {
            true
        } else {
            checkPermissionGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }

}
