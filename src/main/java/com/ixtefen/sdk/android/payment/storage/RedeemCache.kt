package com.ixtefen.sdk.android.payment.storage

import androidx.core.content.edit
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.exts.getCryptoSharedPreferences
import com.ixtefen.sdk.android.exts.getStorageNamePrefix
import java.util.concurrent.TimeUnit

/**
 * Spaces out redeem requests: after a redeem answer, the next redeem waits REDEEM_INTERVAL_MS.
 * The time is kept in shared preferences, so every instance sees it; a logout or a failed request
 * clears it.
 */
class RedeemCache {

    companion object {
        private val SP_NAME
            get() = "${MSDK.getStorageNamePrefix("com.ixtefen.android.msdk")}.RedeemCachePreference"

        private const val KEY_LAST_REDEEM_TIME = "KEY_LAST_REDEEM_TIME"
        private val REDEEM_INTERVAL_MS = TimeUnit.MINUTES.toMillis(1)
    }

    private val sharedPref = MSDK.application.getCryptoSharedPreferences(SP_NAME)

    /**
     * True when no redeem time is stored or the interval has passed since it.
     */
    val isOkForRedeem: Boolean
        get() {
            val lastRedeemTime = sharedPref.getLong(KEY_LAST_REDEEM_TIME, 0L)
            return lastRedeemTime == 0L || System.currentTimeMillis() - lastRedeemTime >= REDEEM_INTERVAL_MS
        }

    fun setRedeemTime() {
        sharedPref.edit { putLong(KEY_LAST_REDEEM_TIME, System.currentTimeMillis()) }
    }

    fun clearRedeemCache() {
        sharedPref.edit { remove(KEY_LAST_REDEEM_TIME) }
    }
}
