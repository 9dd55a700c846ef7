/*
 * Sends a finished billing purchase to the payment API together with the player's token and role,
 * then unwraps the response.
 */
package com.ixtefen.sdk.android.payment.api

import com.android.billingclient.api.Purchase
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.payment.api.response.unwrapPaymentResponse

/**
 * A blank region or currency, or a negative price, is sent as null; for example, a
 * priceAmountMicro of -1 becomes null. openId must be non-null, or the !! throws.
 */
internal suspend fun GoogleGopPaymentRepository.commitPaymentResult(
    token: AuthToken, serverId: String, roleId: String, purchase: Purchase,
    region: String?, currency: String?, priceAmountMicro: Long
) = api.commitPayment(
    token.accessToken, token.openId!!, "2", serverId, roleId, purchase.originalJson,
    purchase.quantity.toString(), purchase.signature, "1", region.takeIf { !it.isNullOrEmpty() },
    currency.takeIf { !it.isNullOrEmpty() }, priceAmountMicro.takeIf { it >= 0 }
).unwrapPaymentResponse()
