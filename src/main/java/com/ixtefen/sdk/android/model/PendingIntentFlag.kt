package com.ixtefen.sdk.android.model

import android.app.PendingIntent

/**
 * The PendingIntent flags the SDK uses.
 */
enum class PendingIntentFlag(val value: Int) {
    UPDATE_CURRENT(PendingIntent.FLAG_UPDATE_CURRENT),
    CANCEL_CURRENT(PendingIntent.FLAG_CANCEL_CURRENT)
}
