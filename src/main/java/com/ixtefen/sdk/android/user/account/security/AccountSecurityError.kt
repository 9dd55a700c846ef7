/*
 * Defines the fixed account-security errors, each an MSDKError pairing a numeric code from 5000 to
 * 5015 with a message. AccountSecurityErrorFactory maps server error strings onto these shared
 * values, and also onto LoginError and CommonError entries.
 */
package com.ixtefen.sdk.android.user.account.security

import com.ixtefen.sdk.android.model.MSDKError

/**
 * Each field is one shared instance, so callers can compare errors by identity.
 */
object AccountSecurityError {
    val BINDING_INFO_NOT_FOUND = MSDKError(5000, "No binding info found for the user")

    val REQUEST_EXCEEDS_LIMIT = MSDKError(5001, "The number of requests exceeds the rate limit")

    val INVALID_REGION = MSDKError(5002, "The region is not found or is in an invalid format")

    val INVALID_MOBILE_NUMBER = MSDKError(5003, "The mobile number is invalid with the region")

    val SEND_OTP_FAILED = MSDKError(5004, "Failed to send OTP")

    val VERIFY_OTP_FAILED = MSDKError(5005, "Failed to verify OTP")

    val USER_BOUND = MSDKError(5006, "The user has already bound")

    val INVALID_VERIFIER_TOKEN = MSDKError(5007, "The verifier token is invalid")

    val INVALID_IDENTITY_TOKEN = MSDKError(5008, "The identity token is invalid")

    /**
     * The factory returns this for both "error_mobile_used" and "error_email_used", so callers
     * cannot tell which field clashed.
     */
    val MOBILE_OR_EMAIL_USED = MSDKError(5009, "The mobile number or email has been used")

    val UNMATCHED_PASSWORD = MSDKError(5010, "The password does not match the existing user's")

    /**
     * The factory returns this for both "error_unmatched_mobile" and "error_unmatched_email".
     */
    val UNMATCHED_MOBILE_OR_EMAIL = MSDKError(
        5011,
        "The mobile number or email does not match with the existing user's"
    )

    val APP_NOT_CONFIGURED = MSDKError(5012, "App has not been configured for this API")

    val ONGOING_REQUEST_EXISTS = MSDKError(5013, "There is an ongoing bind request")

    val CREATE_REQUEST_FAILED = MSDKError(5014, "Error when creating request")

    val DELETE_REQUEST_FAILED = MSDKError(5015, "Error when deleting request")

}
