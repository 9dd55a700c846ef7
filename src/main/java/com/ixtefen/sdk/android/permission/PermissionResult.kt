package com.ixtefen.sdk.android.permission

import android.content.pm.PackageManager

/**
 * Whether the permission [name] is granted.
 */
data class PermissionResult(val name: String, val isGranted: Boolean) {
    constructor(name: String, grantResult: Int) : this(name, grantResult == PackageManager.PERMISSION_GRANTED)
}
