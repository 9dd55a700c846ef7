package com.ixtefen.sdk.android

import com.ixtefen.sdk.android.exts.withCause
import com.ixtefen.sdk.android.log.ExceptionReporter
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import java.util.concurrent.CancellationException

/**
 * Attempts to unwrap the value from `this` Result if it's a [Result.Success].
 * If it's a [Result.Failure], or if the value itself is null within a Success,
 * it returns the result of invoking [default].
 *
 * @param default A lambda that provides a default value (or a function to compute it)
 * to be returned if `this` Result is a [Result.Failure] or if
 * its data is null.
 * @return The un-wrapped data from `this` [Result.Success], or the result of [default].
 */
fun <T> Result<T>.unwrapOr(default: () -> T): T {
    val success = this as? Result.Success<T>
    // A Success whose data is null also falls through to default(), so a null payload cannot be
    // told apart from a Failure here.
    return success?.data?: default()
}


/**
 * Transforms the [Result.Success] value of `this` Result to a new value of type [R].
 * If `this` is [Result.Failure], the error is propagated.
 *
 * @param transform A function that takes the success value of type [T] and returns a value of type [R].
 * @return A new [Result] containing the transformed value if `this` is a [Result.Success],
 * or the original [Result.Failure].
 */
fun <R, T> Result<T>.map(transform: (T) -> R): Result<R> {
    // Exceptions thrown by transform are not caught. A Failure is a Result<Nothing>, so the same
    // instance is returned as Result<R>.
    return when (this) {
        is Result.Success -> Result.Success(transform(data))
        is Result.Failure -> this
    }
}

/**
 * Applies one of the provided lambdas based on whether `this` Result is a success or a failure.
 *
 * @param onSuccess A function that takes the success value of type [T] and returns a value of type [R].
 * @param onFailure A function that takes the [Result.Failure] and returns a value of type [R].
 * @return The result of calling [onSuccess] if `this` is [Result.Success],
 * or the result of calling [onFailure] if `this` is [Result.Failure].
 */
fun <R, T> Result<T>.fold(
    onSuccess: (T) -> R,
    onFailure: (Result.Failure) -> R
): R {
    return when (this) {
        is Result.Success -> onSuccess(data)
        is Result.Failure -> onFailure(this)
    }
}

/**
 * Transforms the [Result.Success] value of `this` Result to a new [Result] using the provided [transform] lambda.
 * This is useful for chaining operations where each step returns a [Result].
 * If `this` is [Result.Failure], the error is propagated without invoking [transform].
 *
 * @param transform A function that takes the success value of type [T] and returns a new [Result] of type [R].
 * @return The result of calling [transform] if `this` is [Result.Success],
 * or the original [Result.Failure].
 */
fun <R, T> Result<T>.flatMap(transform: (T) -> Result<R>): Result<R> {
    // A Failure short-circuits without calling transform. Whatever Result transform returns,
    // Success or Failure, is passed through unchanged.
    return when (this) {
        is Result.Success -> transform(data)
        is Result.Failure -> this
    }
}

/**
 * Executes the given [onFailure] lambda if `this` Result is a [Result.Failure].
 *
 * @param onFailure A function to be executed with the [Result.Failure].
 * @return `this` [Result] instance, allowing for chaining.
 */
fun <T> Result<T>.onFailure(onFailure: (Result.Failure) -> Unit): Result<T> {
    // The same instance is always returned, so chained calls see the original Result whatever the
    // callback does.
    if (this is Result.Failure) {
        onFailure(this)
    }
    return this
}

/**
 * Executes the given [onFailure] lambda if `this` Result is a [Result.Failure].
 * This is similar to [onFailure] but operates directly on the [MSDKError] for convenience.
 *
 * @param onFailure A function to be executed with the [MSDKError] if `this` Result is a Failure.
 * @return `this` [Result] instance, allowing for chaining.
 */
fun <T> Result<T>.flatFailure(onFailure: (MSDKError) -> Unit): Result<T> {
    if (this is Result.Failure) {
        onFailure(this.error)
    }
    return this
}

/**
 * Executes the given [onSuccess] lambda if `this` Result is a [Result.Success].
 *
 * @param onSuccess A function to be executed with the [Result.Success].
 * @return `this` [Result] instance, allowing for chaining.
 */
fun <T> Result<T>.onSuccess(onSuccess: (Result.Success<T>) -> Unit): Result<T> {
    if (this is Result.Success) {
        onSuccess(this)
    }
    return this
}

/**
 * Executes the given [onSuccess] lambda if `this` Result is a [Result.Success].
 * This is similar to [onSuccess] but operates directly on the data `T` for convenience.
 *
 * @param onSuccess A function to be executed with the success value of type [T] if `this` Result is a Success.
 * @return `this` [Result] instance, allowing for chaining.
 */
fun <T> Result<T>.flatSuccess(onSuccess: (T) -> Unit): Result<T> {
    if (this is Result.Success) {
        onSuccess(data)
    }
    return this
}

/**
 * Executes the given [block] and wraps the result in a [Result].
 * If [block] executes successfully, it returns [Result.Success] with the block's result.
 * If [block] throws an exception, it returns a [Result.Failure] with the exception
 * converted to [MSDKError] (or a generic error if it's not an [MSDKError]).
 *
 * Note: This is a blocking call.
 *
 * @param reportError If true, the exception will be reported using [ExceptionReporter].
 * @param block The lambda to execute, which should return a value of type [R].
 * @return A [Result] wrapping the outcome of the [block].
 */
fun <R> runCatchingErrorBlocking(
    reportError: Boolean = false,
    block: () -> R
): Result<R> {
    return try {
        // Catches every Throwable, including Error subclasses, so nothing thrown by block escapes
        // to the caller.
        Result.Success(block())
    } catch (t: Throwable) {
        t.toResult(reportError)
    }
}

/**
 * Executes the given suspending [block] and wraps the result in a [Result].
 * If [block] executes successfully, it returns [Result.Success] with the block's result.
 * If [block] throws an exception, it returns a [Result.Failure] with the exception
 * converted to [MSDKError] (or a generic error if it's not an [MSDKError]).
 *
 * @param reportError If true, the exception will be reported using [ExceptionReporter].
 * @param block The suspending lambda to execute, which should return a value of type [R].
 * @return A [Result] wrapping the outcome of the [block].
 */
suspend fun <R> runCatchingError(
    reportError: Boolean = false,
    block: suspend () -> R
): Result<R> {
    return try {
        Result.Success(block())
    } catch (t: Throwable) {
        // Cancellation of the calling coroutine is also caught here and returned as a Failure
        // rather than rethrown, so callers must inspect the result.
        t.toResult(reportError)
    }
}

/**
 * Converts a [Throwable] to a [Result.Failure].
 *
 * @param reportError If true, the exception will be reported using [ExceptionReporter].
 * @return A [Result.Failure] containing the converted [MSDKError].
 */
private fun Throwable.toResult(reportError: Boolean): Result.Failure {
    if (reportError) {
        // Reporting runs before conversion, so an MSDKError is reported too when reportError is
        // true.
        ExceptionReporter.e(this)
    }
    return if (this is MSDKError) {
        Result.Failure(this)
    } else if (this is CancellationException && this.cause is MSDKError) {
        Result.Failure(this.cause as MSDKError)
    } else {
        // Any other Throwable, including a CancellationException without an MSDKError cause,
        // becomes UNKNOWN_ERROR with the original attached through withCause.
        Result.Failure(CommonError.UNKNOWN_ERROR.withCause(this))
    }
}

/**
 * Returns the first [Result.Failure] found in the collection, or null if no failure exists.
 *
 * @return The first [Result.Failure] or null.
 */
fun Collection<Result<*>>.firstFailureOrNull(): Result.Failure? {
    // Returns null for an empty collection. Order follows the collection's iteration order.
    return firstOrNull { it is Result.Failure } as? Result.Failure
}

/**
 * Passes the whole collection to the provided [transform] lambda
 * if all results in the original collection are successful.
 * If any result in the original collection is a [Result.Failure], that failure is returned immediately.
 *
 * This is useful for operations where you want to process a collection of successes
 * and only proceed if all prior operations succeeded.
 *
 * @param transform A function that takes the original collection of results
 * and returns a new [Result] of type [R].
 * @return The result of calling [transform] if all results in `this` collection are successes,
 * or the first [Result.Failure] found in the collection.
 */
fun <T, R> Collection<Result<T>>.flatMapResults(
    transform: (Collection<Result<T>>) -> Result<R>
): Result<R> {
    // For an empty collection there is no failure, so transform is still called, with an empty
    // collection.
    val firstFailure = firstFailureOrNull()
    return if (firstFailure != null) {
        firstFailure
    } else {
        // transform receives the original Result wrappers rather than unwrapped values, so it must
        // unwrap each element itself.
        transform(this)
    }
}
