/*
 * Builds copies of an MSDKError with an attached cause and wraps errors as Result.Failure.
 */
package com.ixtefen.sdk.android.exts

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.model.MSDKError

fun MSDKError.withCause(cause: Throwable?): MSDKError {
    // A null cause returns the same error unchanged instead of a copy.
    return cause?.let { MSDKError(this.code, this.errorMessage, it) } ?: this
}
infix fun MSDKError.withCauseMessage(causeMessage: String?): MSDKError {
    // Joins the existing cause's message and the new one with commas, dropping null or empty
    // parts, so "timeout" and "retry" give "timeout, retry".
    return withCause(Throwable(
        listOf(this.errorCause.message, causeMessage)
            .filterNot { it.isNullOrEmpty() }
            .joinToString(", ")
    ))
}
fun MSDKError.asFailure(cause: Throwable?): Result.Failure {
    return Result.Failure(this.withCause(cause))
}
fun MSDKError.asFailure(causeMessage: String?): Result.Failure {
    return Result.Failure(this.withCauseMessage(causeMessage))
}
fun MSDKError.asFailure(): Result.Failure {
    return Result.Failure(this)
}
