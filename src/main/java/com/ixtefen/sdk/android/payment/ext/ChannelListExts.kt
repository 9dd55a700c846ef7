/*
 * Both extensions look for the channel whose channelId equals MetaDataProvider.paymentPlatformId
 * as a string. The first returns that channel with its rebate items removed, and the second wraps
 * it in a Result.
 */
package com.ixtefen.sdk.android.payment.ext

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.payment.PaymentError
import com.ixtefen.sdk.android.payment.model.PaymentChannel
import com.ixtefen.sdk.android.utils.MetaDataProvider

/**
 * Gives at most one channel: a copy that keeps only items with rebateCardId 0. If no channel
 * matches, the result is an empty list.
 */
fun List<PaymentChannel>.filterOutRebateItems(): List<PaymentChannel> = find {
    it.channelId == MetaDataProvider.paymentPlatformId.toString()
}?.run {
    val filteredItems = items.filter {
        it.rebateCardId == 0L
    }
    listOf(copy(items = filteredItems))
} ?: emptyList()

/**
 * When several channels share the id, the first one in list order is taken.
 */
fun List<PaymentChannel>.pickPaymentChannelByPlatformId(): Result<PaymentChannel> =
    find { it.channelId == MetaDataProvider.paymentPlatformId.toString() }
        ?.let { Result.Success(it) }
        ?: Result.Failure(PaymentError.Platform.PAYMENT_CHANNEL_NOT_FOUND)
