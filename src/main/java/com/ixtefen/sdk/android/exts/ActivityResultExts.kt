/*
 * Maps an ActivityResult's result code to the SDK Result type. RESULT_OK yields Success with the
 * given data. Any other code yields Failure with the caller's error, or a default when none is
 * given.
 */
package com.ixtefen.sdk.android.exts

import android.app.Activity

import androidx.activity.result.ActivityResult

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError

/* ============================================================== *
 * Result code
 * ============================================================== */

internal inline val ActivityResult.isOK get() = resultCode == Activity.RESULT_OK

internal inline val ActivityResult.isCanceled get() = resultCode == Activity.RESULT_CANCELED

internal inline fun <T> ActivityResult.mapToResult(
    data: T,
    error: MSDKError? = null,
): Result<T> =
    when {
        isOK -> Result.Success(data)
        // Canceled falls back to USER_CANCELLED, and any other code falls back to UNKNOWN_ERROR; a
        // supplied error overrides both.
        isCanceled -> Result.Failure(error ?: CommonError.USER_CANCELLED)
        else -> Result.Failure(error ?: CommonError.UNKNOWN_ERROR)
    }

/**
 * Overload for results with no payload, which uses Result.SUCCESS.data as the success value.
 */
internal inline fun ActivityResult.mapToResult(
    error: MSDKError? = null
) = mapToResult(Result.SUCCESS.data, error)
