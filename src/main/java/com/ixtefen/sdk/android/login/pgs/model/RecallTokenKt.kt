/*
 * Extension that validates a RecallToken before use, returning the first failing field as an
 * INVALID_PARAMETERS failure with a cause message, else Result.SUCCESS.
 */
@file:JvmName("RecallTokenKt")

package com.ixtefen.sdk.android.login.pgs.model

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CommonError

/**
 * Checks run in fixed order, so a token with loginPlatform 0 and no access token reports only
 * "invalid loginPlatform".
 */
fun RecallToken.checkValidity(): Result<String> {
    if (loginPlatform == 0) {
        return Result.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage("invalid loginPlatform"))
    }

    if (primaryPlatform == 0) {
        return Result.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage("invalid primaryPlatform"))
    }

    if (platform == 0) {
        return Result.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage("invalid platform"))
    }

    if (accessToken.isEmpty()) {
        return Result.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage("empty accessToken"))
    }

    return Result.SUCCESS
}
