package com.ixtefen.sdk.android.payment.model

import com.ixtefen.sdk.android.payment.api.response.CommitPaymentResponse

/**
 * A purchase the inventory scan committed and consumed, with the server's commit reply.
 */
data class PurchasedItemInfo(
    val productId: String,
    val transactionInfo: CommitPaymentResponse,
)
