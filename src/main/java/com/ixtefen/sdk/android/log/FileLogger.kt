/*
 * Appends timestamped lines to one log file per calendar day in the logs folder under the SDK
 * cache directory, and caps how many entries that folder holds. Each logToFile call starts a
 * background coroutine that takes one mutex. Under the lock it switches files when the date-based
 * name changes, writes a system-info header into a new day's file, appends the line and deletes
 * the oldest entries. logFile and cryptoTextFile are shared state that is replaced only under the
 * lock.
 */
package com.ixtefen.sdk.android.log

import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.deviceId.DeviceFingerprint
import com.ixtefen.sdk.android.deviceId.DeviceIdManager
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.getMSDKCacheDir
import com.ixtefen.sdk.android.exts.wordCase
import com.ixtefen.sdk.android.model.LogMessage
import com.ixtefen.sdk.android.security.TextFileFactory
import com.ixtefen.sdk.android.utils.DeviceUtils
import com.ixtefen.sdk.android.utils.LocaleUtils
import com.ixtefen.sdk.android.utils.NetworkUtils
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Arrays
import kotlin.coroutines.resume
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class FileLogger {

    /**
     * SimpleDateFormat holds mutable state, so both formatters are used only during construction
     * or inside the mutex.
     */
    @Suppress("SimpleDateFormat")
    private val fileNameFormat = SimpleDateFormat("yyyy-MM-dd", LocaleUtils.locale)

    @Suppress("SimpleDateFormat")
    private val tagTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", LocaleUtils.locale)

    private val locker = Mutex()

    private var logFile = getLogFile()
    private var cryptoTextFile = TextFileFactory.createTextFile(logFile, true)

    private fun getLogDir(): String {
        return "${MSDK.application.getMSDKCacheDir().absolutePath}/logs"
    }

    private fun getLogFile(): File {
        val logDir = getLogDir()
        val filename = fileNameFormat.format(System.currentTimeMillis())
        return File(logDir, "$filename$LOG_FILE_EXTENSION")
    }

    fun getLogFiles(): List<File> {
        val logDir = getLogDir()
        val fileWalker = walkLogFiles(logDir)

        // File.extension has no leading dot, so this is a substring test against ".log". A "log"
        // extension passes, and the directory itself, whose extension is empty, is dropped. walk()
        // also descends into subfolders.
        return fileWalker.filter { it.extension.isNotEmpty() && LOG_FILE_EXTENSION.contains(it.extension) }.toList()
    }

    private fun walkLogFiles(logDir: String): Sequence<File> {
        val logDirFile = File(logDir)
        return logDirFile.walk()
    }

    fun logToFile(tag: String, log: LogMessage) {
        // Returns at once because the write runs later on a GlobalScope coroutine, so the caller
        // never waits for disk work.
        GlobalScope.launch(MSDKDispatchers.IO) {
            locker.withLock {
                val logDir = File(getLogDir())
                if (!logDir.exists()) logDir.mkdirs()

                // The time is taken after the lock is held, so it shows when the line is written
                // rather than when logToFile was called.
                val time = tagTimeFormat.format(System.currentTimeMillis())
                val logMessage = "$time $tag ${log.severity} ${log.message}"
                writeLogToFile(logMessage)
                clearExpiredLogFile(logDir)
            }
        }
    }

    private suspend fun writeLogToFile(log: String) {
        val currentLogFile = getLogFile()
        // Comparing names detects a date change: the first write after midnight gets a new name,
        // and both file handles are rebuilt for that day.
        if (logFile.name != currentLogFile.name) {
            logFile = currentLogFile
            cryptoTextFile = TextFileFactory.createTextFile(currentLogFile, true)
        }

        val logBuilder = StringBuilder()

        // The header is written only when the day file does not yet exist in either form, so it
        // appears once, at the top of each day's file.
        if (!cryptoTextFile.exists() && !logFile.exists()) {
            for ((k, v) in buildSystemInfo()) {
                logBuilder.appendLine("$k: $v")
            }
        }
        logBuilder.appendLine(log)

        val logString = logBuilder.toString()

        cryptoTextFile.writeTextAsync(logString, overwrite = false)
    }

    @Throws(IOException::class)
    private suspend fun clearExpiredLogFile(logDir: File) {
        if (!logDir.exists()) return

        suspendCancellableCoroutine { continuation ->
            val files = logDir.listFiles()
            // Counts every entry in the folder, not only .log files. At or below MAX_LOGS_COUNT
            // nothing is removed.
            if (files != null && files.size > MAX_LOGS_COUNT) {
                val expiredLogComparator = { file1: File, file2: File ->
                    file1.lastModified().compareTo(file2.lastModified())
                }
                // Ascending lastModified puts the oldest first. With 170 entries and a cap of 168,
                // indexes 0 and 1 are deleted.
                Arrays.sort(files, expiredLogComparator)
                // An exception while deleting ends the pruning quietly and leaves the remaining
                // files for a later call.
                try {
                    // oldest files come first, remove the ones over the limit
                    for (i in 0 until (files.size - MAX_LOGS_COUNT)) {
                        if (files[i].exists()) {
                            files[i].delete()
                        }
                    }
                } catch (e: Exception) {
                    // ignore
                }
            }
            // The block runs synchronously, so this resumes at once. The isActive check and the
            // catch keep a cancelled or already-resumed continuation from throwing.
            if (continuation.isActive) {
                try {
                    continuation.resume(Unit)
                } catch (e: IllegalStateException) {
                    // already resumed
                }
            }
        }
    }

    /**
     * mapOf keeps insertion order, so the header lines appear in the file in the order listed
     * here.
     */
    fun buildSystemInfo(): Map<String, String> {
        val locale = LocaleUtils.locale

        val osVersion = "Android ${BuildEnv.Version.releaseName} (API ${BuildEnv.Version.sdkInt})"

        return mapOf(
            "MSDK version" to MSDK.getVersionName(),
            "Environment" to MSDK.configs.environment.name.wordCase(),
            "OS" to osVersion,
            "Legacy Device Id" to DeviceIdManager.getLegacyDeviceId().toString(),
            "Device" to DeviceFingerprint.deviceName,
            "Brand" to DeviceFingerprint.brandName,
            "Lang" to locale.displayLanguage,
            "Locale" to LocaleUtils.convertToString(LocaleUtils.locale),
            "Country" to locale.displayCountry,
            "Network" to NetworkUtils.getNetworkName(),
            "Free Memory" to DeviceUtils.freeMemoryDisplay,
            "Free Disk Space" to DeviceUtils.freeDiskSpaceDisplay,
        )
    }

    companion object {
        private const val LOG_FILE_EXTENSION = ".log"
        private const val MAX_LOGS_COUNT = 168
    }
}
