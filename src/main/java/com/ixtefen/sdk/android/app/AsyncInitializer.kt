/*
 * Runs a caller-supplied callback-based init action at most once at a time and records its outcome
 * in a state flow that moves from NOT_INITIALIZED to INITIALIZING and then to INITIALIZED, or back
 * to NOT_INITIALIZED on failure. initIfNeeded suspends until the action reports a result, and
 * observerInit turns later state changes into callback results. unInitialize resets both the state
 * and the stored result, so the next initIfNeeded runs the action again.
 */
package com.ixtefen.sdk.android.app

import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.MSDKError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * A utility class for managing asynchronous initialization logic.
 */
class AsyncInitializer {

    internal enum class State {
        NOT_INITIALIZED, INITIALIZING, INITIALIZED
    }

    internal val state = MutableStateFlow(State.NOT_INITIALIZED)
    @Volatile
    private var result = null as Result<String>?

    suspend fun initIfNeeded(initAction: (Callback<String>) -> Unit) {
        // Only the caller that wins the NOT_INITIALIZED to INITIALIZING transition runs
        // initAction; callers that arrive while an init is in progress, or after it succeeded,
        // return at once without waiting.
        if (!state.compareAndSet(State.NOT_INITIALIZED, State.INITIALIZING)) return
        suspendCancellableCoroutine<Unit> { continuation ->
            continuation.invokeOnCancellation {
                // Resetting here lets a later call retry after the waiting coroutine is cancelled.
                result = null
                state.value = State.NOT_INITIALIZED
            }
            initAction(object : Callback<String> {
                override fun onResult(result: Result<String>) {
                    // Results that arrive after cancellation, or a second onResult, are ignored so
                    // they cannot overwrite the reset done on cancellation.
                    if (continuation.isActive) {
                        this@AsyncInitializer.result = result
                        // A failure returns to NOT_INITIALIZED, so the next initIfNeeded retries,
                        // while the failure stays in result for getError.
                        state.value =
                            if (result is Result.Success) State.INITIALIZED else State.NOT_INITIALIZED
                        if (continuation.isActive) {
                            try {
                                continuation.resume(Unit)
                            } catch (ignored: IllegalStateException) {
                                // the continuation may no longer be resumable at this point
                            }
                        }
                    }
                }
            })
        }
    }

    fun observerInit(
        coroutineScope: CoroutineScope, callback: Callback<String>
    ): Job {
        return state.onEach {
            when (it) {
                State.INITIALIZED -> callback.onResult(Result.SUCCESS)
                State.NOT_INITIALIZED -> {
                    // NOT_INITIALIZED with no stored failure (the initial state, after
                    // unInitialize or after cancellation) reports nothing; because a StateFlow
                    // delivers its current value on collection, an observer attached after a
                    // failure gets that failure right away.
                    val error = getError() ?: return@onEach
                    callback.onResult(Result.Failure(error.withCauseMessage(null)))
                }

                else -> Unit
            }
        }.launchIn(coroutineScope)
    }

    internal fun getError(): MSDKError? = (result as? Result.Failure)?.error

    fun unInitialize() {
        result = null
        state.value = State.NOT_INITIALIZED
    }
}
