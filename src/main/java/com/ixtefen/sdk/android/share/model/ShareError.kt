package com.ixtefen.sdk.android.share.model

import com.ixtefen.sdk.android.model.MSDKError

/**
 * SDK share errors use codes from 6000.
 */
object ShareError {
    @JvmField
    val SHARE_FAILED = MSDKError(6000, "Share failed")
}
