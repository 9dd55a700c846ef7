package com.ixtefen.sdk.android.payment.model

import com.ixtefen.sdk.android.model.MSDKError

/**
 * A purchase found by the inventory scan that could not be committed and consumed.
 */
data class ConsumptionFailure(val productId: String, val error: MSDKError)
