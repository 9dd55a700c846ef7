package com.ixtefen.sdk.android.executor

import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class MSDKScheduledExecutorService(
    private val executorService: ExecutorService
) : ScheduledExecutorService, ExecutorService by executorService {

    override fun schedule(runnable: Runnable, delayMillis: Long): Future<*> {
        val executor = executorService
        // The delay is delegated to the wrapped pool only when it already supports scheduling;
        // otherwise a pool thread sleeps through the delay.
        return if (executor is java.util.concurrent.ScheduledExecutorService) {
            executor.schedule(runnable, delayMillis, TimeUnit.MILLISECONDS)
        } else {
            // Use ScheduledFuture to wrap the submitted Runnable if we got a normal thread pool.
            ScheduledFuture(runnable, delayMillis)
        }
    }

    private inner class ScheduledFuture(runnable: Runnable, delayMillis: Long) : Future<Unit> {
        private val locker = ReentrantLock()
        private val condition = locker.newCondition()
        private val future = executorService.submit(Runnable {
            // The lock is held across the sleep and the run, so awaitResult either blocks on the
            // lock until the task ends or waits on the condition.
            locker.withLock {
                // Exceptions from the runnable, and interruption of the sleep, are swallowed, so
                // get never rethrows them.
                try {
                    TimeUnit.MILLISECONDS.sleep(delayMillis)
                    // A cancel without interruption during the sleep lands here, and the runnable
                    // is skipped.
                    if (!isCancelled) {
                        runnable.run()
                    }
                } catch (_: Exception) {

                } finally {
                    // Signalled in finally so waiters wake even when the runnable throws.
                    condition.signalAll()
                }
            }
        })

        override fun get() = awaitResult()

        override fun get(timeout: Long, unit: TimeUnit) = awaitResult(timeout, unit)

        override fun cancel(mayInterruptIfRunning: Boolean) =
            future.cancel(mayInterruptIfRunning)

        override fun isCancelled(): Boolean = future.isCancelled

        override fun isDone() = future.isDone

        fun awaitResult() {
            locker.withLock {
                // Cancellation is checked only on entry; get returns Unit, not a task result.
                if (isCancelled) throw CancellationException()
                if (!isDone) {
                    condition.await()
                }
            }
        }

        fun awaitResult(timeout: Long, unit: TimeUnit) {
            locker.withLock {
                if (isCancelled) throw CancellationException()
                if (!isDone) {
                    condition.await(timeout, unit)
                }
            }
        }
    }
}
