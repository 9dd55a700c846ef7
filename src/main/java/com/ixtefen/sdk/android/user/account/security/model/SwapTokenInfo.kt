package com.ixtefen.sdk.android.user.account.security.model

/**
 * Proves that the user may swap to the account that owns a verified recipient.
 */
class SwapTokenInfo(
    val swapToken: String,
    /**
     * Epoch seconds after which the token is refused.
     */
    val expiryTime: Long,
    /**
     * The open id of the account to swap to.
     */
    val openId: String,
)
