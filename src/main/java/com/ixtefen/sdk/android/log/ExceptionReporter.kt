package com.ixtefen.sdk.android.log

/**
 * Logs exceptions and hands them to the installed [ExceptionReportHandler], if any.
 */
object ExceptionReporter {

    @Volatile
    var reportHandler: ExceptionReportHandler? = null

    @JvmStatic
    fun e(throwable: Throwable) {
        Logger.e(throwable)
        reportHandler?.e(throwable)
    }
}
