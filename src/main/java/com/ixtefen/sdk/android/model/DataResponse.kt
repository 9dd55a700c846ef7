package com.ixtefen.sdk.android.model

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.runCatchingError
import com.google.gson.annotations.SerializedName
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * The envelope of the backend's answers: a result code, an error text and the data.
 */
open class DataResponse<T>(
    @SerializedName("code") val code: Int = LegacyResponseCode.DEFAULT,
    @SerializedName("error") val error: String? = null,
    @SerializedName("data") val data: T? = null
)

/**
 * Maps a successful [DataResponse] to its data, or to a failure when the data is missing.
 */
fun <T> Result<DataResponse<T>>.transform(
    errorTransformer: ((DataResponse<T>) -> MSDKError?)? = null
): Result<T> {
    // A success with null data becomes a failure. The transformer picks the error, falling back to
    // SERVER_ERROR, and the response's error text is attached.
    return when (val result = this) {
        is Result.Success -> result.data.data?.let { Result.Success(it) }
            ?: Result.Failure(
                (errorTransformer?.invoke(result.data) ?: CommonError.SERVER_ERROR)
                    .withCauseMessage(result.data.error)
            )
        is Result.Failure -> result
    }
}

/**
 * Perform a network request to the API.
 */
suspend inline fun <R> apiRequest(crossinline action: suspend () -> Response<DataResponse<R>>): Result<R> =
    runCatchingError {
        // The request and unwrap run on the IO dispatcher. transform() has no mapper, so missing
        // data maps to SERVER_ERROR.
        withContext(MSDKDispatchers.IO) { action().unwrap() }
    }.transform()
