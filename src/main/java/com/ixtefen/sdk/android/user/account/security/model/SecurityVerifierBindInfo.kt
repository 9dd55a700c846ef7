package com.ixtefen.sdk.android.user.account.security.model

/**
 * The e-mail and mobile bound to the account, and those a pending request will bind once its
 * cool-down ends. An empty string means none.
 */
class SecurityVerifierBindInfo(
    val mobile: String,
    val email: String,
    val mobileToBe: String,
    val emailToBe: String,
    /**
     * Seconds until the pending request is carried out; 0 when none is pending.
     */
    val remainingCoolDownTime: Long,
) {
    val isInCoolDown: Boolean
        get() = remainingCoolDownTime > 0
}
