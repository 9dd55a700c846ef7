package com.ixtefen.sdk.android.payment.api.response

import com.google.gson.annotations.SerializedName
import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.model.HandleErrorResponse
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.LegacyResponseCode
import retrofit2.Response

/**
 * Body of the payment-flow endpoints: a code, 0 on success, and the inherited error text. A reply
 * without a code keeps the default and fails.
 */
open class PaymentBaseResponse : HandleErrorResponse() {
    @SerializedName("code")
    val code: Int = LegacyResponseCode.DEFAULT
}

/**
 * For Payment APIs, "Code" means the error code
 */
@Suppress("NOTHING_TO_INLINE")
internal inline fun <T : PaymentBaseResponse, R> Response<T>.unwrapPaymentResponse(crossinline transform: (result: T) -> R): R =
    unwrap({
        // Only codes 0 and 3 reach the transform; any other code, including an unlisted one, ends
        // in a thrown error.
        when (it.code) {
            // codes 0 and 3 are passed on to the transform, every other code is an error
            0, 3 -> {
                transform(it)
            }
            else -> {
                // Unlisted codes fall back to SERVER_ERROR. The cause message keeps the raw code
                // and the server's error text.
                val exception = when (it.code) {
                    1001 -> CommonError.INVALID_PARAMETERS
                    1002 -> LoginError.INVALID_TOKEN
                    1004 -> CommonError.NO_AUTH_TO_REQUEST
                    1005 -> CommonError.INVALID_SIGNATURE
                    else -> CommonError.SERVER_ERROR
                }.withCauseMessage("code: ${it.code}, error: ${(it as HandleErrorResponse).error}")
                throw exception
            }
        }
    }, null)

/**
 * This overload returns the parsed body unchanged for codes 0 and 3.
 */
@Suppress("NOTHING_TO_INLINE")
internal inline fun <T : PaymentBaseResponse> Response<T>.unwrapPaymentResponse(): T =
    unwrapPaymentResponse { it }
