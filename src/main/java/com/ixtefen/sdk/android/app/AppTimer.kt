/*
 * A one-shot timer that runs a suspend callback on the main thread after a delay. start() first
 * cancels the job it last stored, so each instance keeps at most one delayed callback pending.
 * cancel() stops that job.
 */
package com.ixtefen.sdk.android.app

import com.ixtefen.sdk.android.executor.MSDKDispatchers
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class AppTimer {

    @Volatile
    private var timerJob: Job? = null

    fun start(delayMillis: Long, onTimeoutSuspend: suspend () -> Unit): AppTimer {
        cancel()

        // A zero or negative delay runs the callback at once, and this job is not stored, so
        // cancel() cannot stop it.
        if (delayMillis <= 0) {
            GlobalScope.launch(Dispatchers.Main.immediate) {
                onTimeoutSuspend()
            }
            return this
        }

        timerJob = GlobalScope.launch(MSDKDispatchers.IO) {
            try {
                delay(delayMillis)
                withContext(Dispatchers.Main) {
                    onTimeoutSuspend()
                }
            } catch (ex: CancellationException) {
                // do nothing
            }
        }
        return this
    }

    fun cancel() {
        timerJob?.cancel()
        timerJob = null
    }

}
