package com.ixtefen.sdk.android.payment

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchasesResult

internal fun BillingResult.isSuccess() = responseCode == BillingClient.BillingResponseCode.OK

internal fun PurchasesResult.isSuccess() = this.billingResult.isSuccess()

/**
 * For example "code: 7, debugMessage: x". The debug part is dropped when the message is null or
 * empty.
 */
internal val BillingResult.errorString: String
    get() = "code: $responseCode${debugMessage?.takeIf { it.isNotEmpty() }?.let { ", debugMessage: $it" }.orEmpty()}"
