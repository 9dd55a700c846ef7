package com.ixtefen.sdk.android

import com.ixtefen.sdk.android.model.MSDKError

/**
 * A sealed class representing the outcome of an operation.
 *
 * It can be either a [Success] carrying a result of type `T`, or a [Failure]
 * carrying an [MSDKError].
 *
 * This provides a type-safe way to handle success and failure states without
 * relying on exceptions for control flow.
 *
 * @param T The type of the value held on success.
 */
sealed class Result<out T> {
    /**
     * Represents a successful operation.
     *
     * @param data The data or result of the successful operation.
     * @param T The type of the data.
     */
    data class Success<out T>(val data: T) : Result<T>()

    /**
     * Represents a failed operation.
     *
     * @property error Details about the failure.
     */
    data class Failure(val error: MSDKError): Result<Nothing>() {
        constructor(code: Int, errorMessage: String) : this(MSDKError(code, errorMessage))
    }

    fun isSuccess(): Boolean = this is Success<T>

    fun isFailed(): Boolean = this is Failure

    /**
     * Throws ClassCastException when this is a Failure; check isSuccess() first or use
     * unwrapOrNull().
     */
    fun unwrap(): T = (this as Success<T>).data
    fun unwrapOrNull(): T? = (this as? Success<T>)?.data

    /**
     * Throws ClassCastException when this is a Success.
     */
    fun getErrorInfo(): MSDKError = (this as Failure).error

    companion object {
        /**
         * Because Result is covariant, this Success<String> can be returned wherever a Result of a
         * supertype of String is expected.
         */
        val SUCCESS = Success("Success")
    }
}
