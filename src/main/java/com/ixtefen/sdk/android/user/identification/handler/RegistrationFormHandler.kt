/*
 * Extends the identification handler contract with three asynchronous lookups keyed by a region
 * string. Each delivers its result through a callback, not a return value: verification info and
 * the form requirement use the generic Callback, and anti-addiction info uses its own
 * AntiAddictionCallback.
 */
package com.ixtefen.sdk.android.user.identification.handler

import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.user.identification.AntiAddictionCallback
import com.ixtefen.sdk.android.user.identification.model.GameRequirement
import com.ixtefen.sdk.android.user.identification.model.UserVerificationInfo

internal interface RegistrationFormHandler : UserIdentificationHandler {
    fun getUserVerificationInfo(region: String, callback: Callback<UserVerificationInfo>)
    fun getAntiAddictionInfo(region: String, callback: AntiAddictionCallback)
    fun getIdentificationFormRequirement(region: String, callback: Callback<GameRequirement>)
}
