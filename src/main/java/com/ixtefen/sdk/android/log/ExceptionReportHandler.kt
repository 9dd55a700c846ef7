package com.ixtefen.sdk.android.log

/**
 * Sends exceptions to a crash reporting service.
 */
interface ExceptionReportHandler {
    fun e(e: Throwable)
}
