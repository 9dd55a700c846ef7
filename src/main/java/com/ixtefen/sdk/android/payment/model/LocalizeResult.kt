/*
 * Outcome of price localization: create turns a success flag into SUCCEED or FAILED.
 */
package com.ixtefen.sdk.android.payment.model

enum class LocalizeResult {
    NOT_SPECIFIED,
    SUCCEED,
    FAILED;

    companion object {
        /**
         * Never returns NOT_SPECIFIED.
         */
        fun create(success: Boolean): LocalizeResult {
            return if (success) SUCCEED else FAILED
        }
    }
}
