/*
 * Offers two process-wide pools, each built on first access: a general pool with three core
 * threads, and a one-thread scheduled pool that delays tasks in the executor itself. Threads come
 * from one factory that names them, keeps them non-daemon and, unless debug is enabled, sends
 * uncaught exceptions to ExceptionReporter.
 */
package com.ixtefen.sdk.android.executor

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.log.ExceptionReporter
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

internal object MSDKThreadPools {
    val default: ExecutorService by lazy {
        newThreadPool(corePoolSize = 3, threadName = "MSDK Default Thread")
    }
    val scheduled: ScheduledExecutorService by lazy {
        // A scheduling pool keeps each task's own delay; no thread sleeps through it.
        MSDKScheduledExecutorService(ScheduledThreadPoolExecutor(1, threadFactory("MSDK Scheduled Thread")))
    }

    private fun threadFactory(threadName: String): ThreadFactory {
        return ThreadFactory { r ->
            Thread(r, threadName).apply {
                isDaemon = false
                // The flag is read as each thread is created, not when the pool is built.
                if (!MSDK.configs.enableDebug) {
                    setUncaughtExceptionHandler { _, e ->
                        ExceptionReporter.e(e)
                    }
                }
            }
        }
    }

    /**
     * The maximum (17 with 8 processors) and the 60-second keep-alive only affect threads above
     * the core size.
     */
    private fun newThreadPool(corePoolSize: Int, threadName: String): ExecutorService {
        // With an unbounded LinkedBlockingQueue, threads beyond corePoolSize are never created.
        return ThreadPoolExecutor(
            corePoolSize,
            Runtime.getRuntime().availableProcessors() * 2 + 1,
            60L,
            TimeUnit.SECONDS,
            LinkedBlockingQueue(),
            threadFactory(threadName),
        )
    }
}
