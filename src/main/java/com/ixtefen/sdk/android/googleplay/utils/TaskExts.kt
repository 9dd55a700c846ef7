/*
 * Turns a Google Play services Task into a suspending call that returns Result. The coroutine
 * resumes from the success, failure or cancel listener. An ApiException status code is mapped onto
 * an SDK error that carries the exception message. defaultError takes the place of the fallback
 * for codes with no mapping, and for cancellation.
 */
package com.ixtefen.sdk.android.googleplay.utils

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend inline fun <R> Task<R>.await(defaultError: MSDKError? = null): Result<R> = suspendCancellableCoroutine { continuation ->
    this
        .addOnSuccessListener { success ->
            with(Result.Success(success)) {
                // The isActive check and the swallowed IllegalStateException keep a late or
                // repeated resume from throwing out of the listener.
                if (continuation.isActive) {
                    try {
                        continuation.resume(this)
                    } catch (e: IllegalStateException) {
                    }
                }
            }
        }
        .addOnFailureListener { failure ->
            val code: Int? = (failure as? ApiException)?.statusCode
            // Example: an ApiException with statusCode 7 maps to NETWORK_EXCEPTION. A failure that
            // is not an ApiException leaves code null, and it goes to the else branch.
            val mappedError: MSDKError = when (code) {
                4 -> {
                    // try to restore login status
                    LoginError.INVALID_LOGIN_STATUS
                }
                5 -> {
                    // invalid account
                    CommonError.INVALID_PARAMETERS
                }
                7,
                20,
                21,
                22,
                15,
                -> {
                    // network error
                    CommonError.NETWORK_EXCEPTION
                }
                16 -> {
                    // cancelled
                    CommonError.USER_CANCELLED
                }
                17 -> {
                    // service or API unavailable
                    CommonError.UNSUPPORTED_OPERATION
                }
                else -> {
                    // Unmapped codes use defaultError when the caller passed one, else
                    // UNSUPPORTED_OPERATION.
                    defaultError ?: CommonError.UNSUPPORTED_OPERATION
                }
            }.withCauseMessage(failure.message)
            with(Result.Failure(mappedError)) {
                if (continuation.isActive) {
                    try {
                        continuation.resume(this)
                    } catch (e: IllegalStateException) {
                    }
                }
            }
        }
        .addOnCanceledListener {
            // Unlike the failure path, a supplied defaultError takes precedence over
            // USER_CANCELLED here.
            val mappedError: MSDKError = defaultError ?: CommonError.USER_CANCELLED
            with(Result.Failure(mappedError.withCauseMessage("task cancelled"))) {
                if (continuation.isActive) {
                    try {
                        continuation.resume(this)
                    } catch (e: IllegalStateException) {
                    }
                }
            }
        }
}
