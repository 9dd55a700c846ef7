/*
 * Reads memory, disk, screen and CPU figures through the application context and formats some of
 * them for display; also copies text to the clipboard and shows a toast. Each display property
 * takes one fresh snapshot (MemoryInfo or StatFs) and hands it to both the byte and the percent
 * helper, so both figures come from the same reading.
 */
package com.ixtefen.sdk.android.utils

import android.app.ActivityManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.Configuration
import android.os.Environment
import android.os.StatFs
import android.text.format.Formatter
import android.widget.Toast
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object DeviceUtils {

    // Memory
    private val memoryInfo get() = ActivityManager.MemoryInfo().apply { (MSDK.application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(this) }

    private fun getFreeMemory(memoryInfo: ActivityManager.MemoryInfo = this.memoryInfo) = memoryInfo.availMem

    /**
     * availMem is turned into a Float before dividing, so 1 GiB free of 4 GiB total gives 0.25 ×
     * 100 = 25.0, shown as "25.00".
     */
    private fun getFreeMemoryPercent(memoryInfo: ActivityManager.MemoryInfo = this.memoryInfo) = (memoryInfo.availMem.toFloat() / memoryInfo.totalMem) * 100

    val freeMemoryDisplay: String
        get() {
            // The local copy matters because each read of the property queries ActivityManager
            // again.
            val memoryInfo = memoryInfo
            return "${Formatter.formatShortFileSize(MSDK.application, getFreeMemory(memoryInfo))} (${String.format(LocaleUtils.locale, "%.2f", getFreeMemoryPercent(memoryInfo))}%)"
        }

    // Disk
    private val diskSpaceStat get() = StatFs(Environment.getDataDirectory().path)

    /**
     * Free bytes are available blocks times block size, e.g. 1000 blocks × 4096 = 4,096,000 bytes.
     */
    private fun getFreeDiskSpace(statFs: StatFs) = statFs.availableBlocksLong * statFs.blockSizeLong

    private fun getFreeDiskSpacePercent(statFs: StatFs) = (statFs.availableBlocksLong.toFloat() / statFs.blockCountLong) * 100

    val freeDiskSpaceDisplay: String
        get() {
            val diskSpaceStat = diskSpaceStat
            return "${Formatter.formatShortFileSize(MSDK.application, getFreeDiskSpace(diskSpaceStat))} (${String.format(LocaleUtils.locale, "%.2f", getFreeDiskSpacePercent(diskSpaceStat))}%)"
        }

    fun copyTextToClipboard(
        label: String,
        content: CharSequence
    ) {
        val context = MSDK.application
        val clipData = ClipData.newPlainText(label, content)
        val clipboardManager =
            context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // A failing setPrimaryClip is caught so the toast can show its message instead of
        // crashing; a null message becomes an empty string.
        val result = runCatching {
            clipboardManager.setPrimaryClip(clipData)
        }
        val message = if (result.isSuccess) {
            context.getString(R.string.copy_to_clipboard)
        } else {
            context.getString(
                R.string.copy_to_clipboard_failed,
                result.exceptionOrNull()?.message ?: ""
            )
        }
        // Toasts need the main thread; Main.immediate runs the block at once when the caller is
        // already on it.
        GlobalScope.launch(Dispatchers.Main.immediate) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The mask isolates the screen-size bits, so both LARGE and XLARGE layouts count as tablets.
     */
    val isTablet get() = (MSDK.application.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE

    val cpuCount get() = Runtime.getRuntime().availableProcessors()

    /**
     * Converts the runtime's byte limit to KiB as an Int.
     */
    val maxMemory get() = (Runtime.getRuntime().maxMemory() / 1024).toInt()
}
