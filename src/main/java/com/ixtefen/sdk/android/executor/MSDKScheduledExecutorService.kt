package com.ixtefen.sdk.android.executor

import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

internal class MSDKScheduledExecutorService(
    private val executorService: ExecutorService
) : ScheduledExecutorService, ExecutorService by executorService {

    override fun schedule(runnable: Runnable, delayMillis: Long): Future<*> {
        // The delay is delegated to the wrapped pool only when it already supports scheduling;
        // otherwise a pool thread sleeps through the delay.
        return if (executorService is java.util.concurrent.ScheduledExecutorService) {
            executorService.schedule(runnable, delayMillis, TimeUnit.MILLISECONDS)
        } else {
            // Use ScheduledFuture to wrap the submitted Runnable if we got a normal thread pool.
            ScheduledFuture(runnable, delayMillis)
        }
    }

    private inner class ScheduledFuture(runnable: Runnable, delayMillis: Long) : Future<Unit> {
        private val future = executorService.submit(Runnable {
            // Exceptions from the runnable, and interruption of the sleep, are rethrown, so get
            // reports them.
            try {
                TimeUnit.MILLISECONDS.sleep(delayMillis)
                // A cancel without interruption during the sleep lands here, and the runnable is
                // skipped.
                if (!isCancelled) {
                    runnable.run()
                }
            } catch (e: Exception) {
                if (e is InterruptedException) Thread.currentThread().interrupt()
                throw e
            }
        })

        override fun get() = awaitResult()

        override fun get(timeout: Long, unit: TimeUnit) = awaitResult(timeout, unit)

        override fun cancel(mayInterruptIfRunning: Boolean) =
            future.cancel(mayInterruptIfRunning)

        override fun isCancelled(): Boolean = future.isCancelled

        override fun isDone() = future.isDone

        fun awaitResult() {
            // Cancellation is checked on entry and by the wrapped future; get returns Unit, not a
            // task result.
            if (isCancelled) throw CancellationException()
            future.get()
        }

        fun awaitResult(timeout: Long, unit: TimeUnit) {
            if (isCancelled) throw CancellationException()
            future.get(timeout, unit)
        }
    }
}
