/*
 * Runs a permission request from an invisible fragment and hands the outcome to a callback.
 * request() attaches the fragment with the PermissionRequest in its arguments and the callback set
 * on the instance. onCreate reads the request and has PermissionUtils request through this
 * fragment, so the platform answer comes back to onRequestPermissionsResult. That method pairs
 * names with grant codes as PermissionResult objects, passes them to the callback and finishes the
 * fragment. When nothing is denied, or no request is found, onCreate calls that method itself at
 * once.
 */
package com.ixtefen.sdk.android.permission

import android.app.Activity
import android.app.Fragment
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Parcelable

import androidx.activity.result.ActivityResultCallback

import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.exts.addFragment
import com.ixtefen.sdk.android.exts.finish

/**
 * Invisible fragment internally used to retrieve permission request result.
 *
 */
class PermissionsFragment : Fragment() {

    companion object {

        private const val REQUEST_PERMISSION_CODE = 100

        private const val EXTRA_PERMISSIONS = "EXTRA_PERMISSIONS"

        fun request(
            activity: Activity,
            request: PermissionRequest,
            callback: ActivityResultCallback<List<PermissionResult>>
        ) {
            // The callback is set on this instance only, not in the arguments Bundle, so the
            // instance is retained across activity recreation to keep its callback.
            activity.addFragment(PermissionsFragment().apply {
                retainInstance = true
                arguments = Bundle().apply {
                    putParcelable(EXTRA_PERMISSIONS, request)
                }
            }.also {
                it.callback = callback
            })
        }

    }

    private var callback: ActivityResultCallback<List<PermissionResult>>? = null

    @Deprecated("Deprecated in Java", ReplaceWith("super.onCreate(savedInstanceState)", "android.app.Fragment"))
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val request: PermissionRequest? = arguments?.run {
            // Android 13 adds a typed getParcelable; older versions use the untyped one with a
            // safe cast, which gives null on a type mismatch.
            if (BuildEnv.Version.isAndroid13orAbove()) {
                getParcelable(EXTRA_PERMISSIONS, PermissionRequest::class.java)
            } else {
                getParcelable<Parcelable>(EXTRA_PERMISSIONS) as? PermissionRequest
            }
        }
        if (request != null) {
            val results = PermissionUtils.requestPermissions(this, request, REQUEST_PERMISSION_CODE)
            if (results.any { !it.isGranted }) {
                // dialog may be displayed, so wait for callback
                return
            }
            // all permissions are already granted, so report the result right away
            onRequestPermissionsResult(
                REQUEST_PERMISSION_CODE,
                results.map { it.name }.toTypedArray(),
                results.map { if (it.isGranted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }.toIntArray()
            )
        } else {
            // nothing to request, report an empty result
            onRequestPermissionsResult(
                REQUEST_PERMISSION_CODE, arrayOf(), intArrayOf()
            )
        }
    }

    @Deprecated("Deprecated in Java", ReplaceWith("super.onRequestPermissionsResult(requestCode, permissions, grantResults)", "android.app.Fragment"))
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Results with any other request code are ignored, and the fragment stays attached.
        if (requestCode != REQUEST_PERMISSION_CODE) return

        // Names and codes are paired by index, so grantResults must be at least as long as
        // permissions or this throws.
        val results = permissions.mapIndexed { index, name ->
            PermissionResult(name, grantResults[index])
        }
        // With no callback set, nothing is reported, but the fragment still finishes.
        callback?.onActivityResult(results)
        finish()
    }

}
