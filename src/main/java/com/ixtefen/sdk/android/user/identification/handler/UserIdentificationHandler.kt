/*
 * Contract that every identification handler implements: set up with an Activity, test whether a
 * region string is supported, and request identification asynchronously with a nullable locale and
 * a flag that forces the form.
 */
package com.ixtefen.sdk.android.user.identification.handler

import android.app.Activity

import com.ixtefen.sdk.android.user.identification.UserIdentificationCallback

import java.util.Locale

interface UserIdentificationHandler {
    fun initialize(activity: Activity)

    fun isRegionSupport(region: String): Boolean
    fun requestIdentification(
        region: String,
        locale: Locale?,
        forceFormDisplay: Boolean,
        callback: UserIdentificationCallback
    )
}
