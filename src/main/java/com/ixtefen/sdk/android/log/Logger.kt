/*
 * Single entry point for SDK logging. e, w, d and i prefix the message with a Logger stack frame
 * and thread info. Only when debug is enabled in the SDK configs do they send it to logcat under a
 * versioned tag and to the daily file logger. The optional ReportHandler receives e, w and d
 * messages whether or not debug is enabled, and i is never reported.
 */
package com.ixtefen.sdk.android.log

import android.util.Log
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.model.LogMessage
import java.io.PrintWriter
import java.io.StringWriter

object Logger {

    val isDebugLogEnabled: Boolean
        get() = MSDK.configs.enableDebug

    /**
     * Created on the first file write, which happens only while debug logging is enabled.
     */
    private val fileLogger by lazy { FileLogger() }
    private var reportHandler: ReportHandler? = null

    private val FLAG: String
        get() = "com.ixtefen.msdk[${MSDK.getVersionName()}]"

    fun setReportHandler(handler: ReportHandler) {
        reportHandler = handler
    }

    private fun logToFile(log: LogMessage) {
        fileLogger.logToFile(FLAG, log)
    }

    private fun getThreadInfo(): String {
        val thread = Thread.currentThread()
        return "[thread_id:${thread.id} name=${thread.name}] "
    }

    private fun buildFormattedMessage(message: String): String {
        // An empty message stays empty, with no frame or thread prefix.
        return when (message.isNotEmpty()) {
            true -> generateLineInfo() + getThreadInfo() + message
            else -> ""
        }
    }

    private fun generateLineInfo(): String {
        val targetElement = Thread.currentThread().stackTrace.firstOrNull {
            it.className == Logger.javaClass.name && (it.methodName == "e" || it.methodName == "w" || it.methodName == "i" || it.methodName == "d")
        }

        if (targetElement != null) {
            val file = targetElement.className.substringAfterLast(".")
            val method = targetElement.methodName
            val line = targetElement.lineNumber
            return "$method($file.java:$line): "
        }

        return ""
    }

    private fun log(log: LogMessage) {
        if (isDebugLogEnabled) {
            when (log.severity) {
                LogMessage.Severity.ERROR -> {
                    Log.e(FLAG, log.message)
                }

                LogMessage.Severity.INFO -> {
                    Log.i(FLAG, log.message)
                }

                LogMessage.Severity.DEBUG -> {
                    Log.d(FLAG, log.message)
                }

                LogMessage.Severity.WARNING -> {
                    Log.w(FLAG, log.message)
                }
            }

            logToFile(log)
        }
    }

    @JvmStatic
    fun e(log: String) {
        val msg = buildFormattedMessage(log)
        Logger.log(LogMessage(msg, LogMessage.Severity.ERROR))

        reportHandler?.e(msg)
    }

    @JvmStatic
    fun e(e: Throwable) {
        val throwable = e

        // Uses the first frame in the throwable's own trace whose method is named e, in any class.
        // If there is none, the full printed stack trace becomes the message.
        val callerElement = throwable.stackTrace.find { it.methodName == "e" }

        val info = when (callerElement != null) {
            true -> {
                val className = callerElement.className
                val methodName = callerElement.methodName
                val file = className.substringAfterLast(".")
                val lineNumber = callerElement.lineNumber

                "at $className.$methodName($file.java:$lineNumber)"
            }

            else -> {
                val stringWriter = StringWriter()
                PrintWriter(stringWriter).use { printWriter ->
                    throwable.printStackTrace(printWriter)
                    stringWriter.toString()
                }
            }
        }

        // This path skips buildFormattedMessage, so no thread prefix is added.
        log(LogMessage(info, LogMessage.Severity.ERROR))

        reportHandler?.e(info)
    }

    @JvmStatic
    fun w(log: String, report: Boolean = true) {
        val msg = buildFormattedMessage(log)
        Logger.log(LogMessage(msg, LogMessage.Severity.WARNING))

        if (report) {
            reportHandler?.w(msg)
        }
    }

    @JvmStatic
    fun w(e: Throwable, report: Boolean = true) {
        // A throwable with a null message gives an empty string, which buildFormattedMessage keeps
        // empty, so an empty warning is logged and reported.
        val logMessage = e.message ?: ""
        w(logMessage, report)
    }

    @JvmStatic
    @JvmOverloads
    fun d(log: String, report: Boolean = true) {
        val msg = buildFormattedMessage(log)
        Logger.log(LogMessage(msg, LogMessage.Severity.DEBUG))

        if (report) {
            reportHandler?.d(msg)
        }
    }

    @JvmStatic
    fun i(log: String) {
        val msg = buildFormattedMessage(log)
        Logger.log(LogMessage(msg, LogMessage.Severity.INFO))
    }

    interface ReportHandler {
        fun e(message: String)
        fun w(message: String)
        fun i(message: String)
        fun d(message: String)
    }
}
