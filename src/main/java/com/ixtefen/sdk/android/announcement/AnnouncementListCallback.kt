package com.ixtefen.sdk.android.announcement

/**
 * Told when the announcement dialog is shown and when it is closed.
 */
interface AnnouncementListCallback {
    fun onDialogShown()

    fun onDialogClosed()
}
