/*
 * Defines payment errors as MSDKError code and message pairs: codes 4000 to 4010 for general
 * payment failures, and negative codes in Platform for billing platform errors. isSubscription
 * matches PRODUCT_NOT_FOUND by its code, so each code must stay unique.
 */
package com.ixtefen.sdk.android.payment

import com.ixtefen.sdk.android.model.MSDKError

object PaymentError {
    @JvmField
    val PAYMENT_FAILED = MSDKError(4000, "Payment failed")
    @JvmField
    val REDEEM_NOT_AVAILABLE = MSDKError(4001, "Redeem is not available")
    @JvmField
    val ALREADY_REDEEMED = MSDKError(4002, "Already redeemed")
    @JvmField
    val REDEEM_LIMIT_REACHED = MSDKError(4003, "The redemption limit is reached")
    @JvmField
    val SUBSCRIPTION_BINDING_FAILED = MSDKError(4004, "Server binding subscription failed")
    @JvmField
    val PENDING_TRANSACTION = MSDKError(4005, "Pending transaction")
    @JvmField
    val PRODUCT_NOT_FOUND = MSDKError(4006, "The product is not found")
    @JvmField
    val PRODUCT_SKU_NOT_FOUND = MSDKError(4007, "Product SKU is not found")
    @JvmStatic
    val INVALID_ACCOUNT_IDENTIFIER = MSDKError(4008, "The account identifier is invalid")
    @JvmStatic
    val PAYMENT_NOT_ELIGIBLE = MSDKError(4009, "Not allowed to make payment due to server's constraints")
    @JvmField
    val CONNECT_BILLING_SERVICE_FAILED = MSDKError(4010, "Failed to connect billing service")

    object Platform {
        @JvmField
        val GOOGLE_BILLING_PENDING_TRANSACTION = MSDKError(-2001, "Pending transaction for Google billing API")
        @JvmField
        val BILLING_PRODUCT_ACKNOWLEDGE_FAILED = MSDKError(-2002, "Product Acknowledge failed")
        @JvmField
        val PAYMENT_CHANNEL_NOT_FOUND = MSDKError(-2003, "The payment channel is not found")
    }
}
