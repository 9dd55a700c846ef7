/*
 * Receives the user's bound accounts and available platform types on success, or an MSDKError.
 */
package com.ixtefen.sdk.android.bind.listener

import com.ixtefen.sdk.android.bind.model.BoundedAccount
import com.ixtefen.sdk.android.model.MSDKError

interface OnBindPlatformInfoListener {
    fun onSuccess(boundedAccounts: List<BoundedAccount>, availablePlatforms: List<Int>)

    fun onFailure(error: MSDKError)
}
