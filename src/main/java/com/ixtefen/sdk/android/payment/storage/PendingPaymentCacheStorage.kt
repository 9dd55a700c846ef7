package com.ixtefen.sdk.android.payment.storage

import androidx.core.content.edit
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.exts.getCryptoSharedPreferences
import com.ixtefen.sdk.android.exts.getStorageNamePrefix

class PendingPaymentCacheStorage {

    companion object {
        private const val KEY_PENDING_COMMIT_REQUEST_INTERVAL = "KEY_PENDING_COMMIT_REQUEST_INTERVAL"
        private const val DEFAULT_PENDING_COMMIT_REQUEST_INTERVAL = 1000L * 60 * 60 * 24
    }

    /**
     * fileName must stay a getter without a backing field. A stored property declared below would
     * still be null when this line runs.
     */
    private val pref = MSDK.application.getCryptoSharedPreferences(fileName)

    private val fileName: String
        get() = "${MSDK.getStorageNamePrefix("com.ixtefen.android.msdk")}.PendingPayCachePreference"

    /**
     * This method is used to get the duration of the pending commit request cache
     * NOTE: this data is stored in another separate shared preferences
     */
    fun getPendingCommitRequestCacheDurationMs(): Long {
        // In DEV the stored interval is ignored and 50 s is used.
        if (MSDK.configs.environment == MSDK.Environment.DEV) return 1000L * 50
        return pref.getLong(KEY_PENDING_COMMIT_REQUEST_INTERVAL, DEFAULT_PENDING_COMMIT_REQUEST_INTERVAL)
    }

    /**
     * This method is used to set the duration of the pending commit request cache
     * @param interval The interval to set the cache duration
     *
     * NOTE: this data is stored in another separate shared preferences
     */
    fun setPendingCommitRequestCacheDurationMs(interval: Long) {
        pref.edit { putLong(KEY_PENDING_COMMIT_REQUEST_INTERVAL, interval) }
    }

    fun updatePendingCommitTime(key: String) {
        // Commit times share this file with the interval. A key equal to
        // KEY_PENDING_COMMIT_REQUEST_INTERVAL would overwrite it.
        pref.edit { putLong(key, System.currentTimeMillis()) }
    }

    private fun getPendingCommitTime(key: String): Long = pref.getLong(key, 0L)

    /**
     * A key never committed reads 0, so it always needs a commit. With 24 h, a commit 23 h ago
     * gives false.
     */
    fun needCommitPending(key: String) =
        System.currentTimeMillis() - getPendingCommitTime(key) > getPendingCommitRequestCacheDurationMs()
}
