/*
 * Turns the error string of a legacy server response into an MSDKError. Known strings map to fixed
 * AccountSecurityError, LoginError or CommonError instances. Anything else becomes a generic
 * unknown error carrying the whole response as its cause message.
 */
package com.ixtefen.sdk.android.user.account.security

import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.model.LegacyResultCodeResponse
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError

object AccountSecurityErrorFactory {


    /**
     * Matching is exact and case-sensitive, so each string must match one branch literally. For
     * example, "error_binded" yields USER_BOUND (5006), and "error_params" yields
     * CommonError.INVALID_PARAMETERS. Several strings share one result: both
     * "error_unmatched_mobile" and "error_unmatched_email" give code 5011.
     */
    fun obtainMsdkError(response: LegacyResultCodeResponse): MSDKError {
        // A null, misspelled or new error string falls through to the else branch. That branch
        // returns UNKNOWN_ERROR with response.toString() attached as the cause message, so
        // unrecognised server errors are kept for diagnosis instead of being dropped.
        return when (response.error) {
            "error_too_many_requests" -> AccountSecurityError.REQUEST_EXCEEDS_LIMIT
            "error_invalid_region" -> AccountSecurityError.INVALID_REGION
            "error_invalid_mobile_no" -> AccountSecurityError.INVALID_MOBILE_NUMBER
            "error_token" -> LoginError.INVALID_TOKEN
            "error_send_otp" -> AccountSecurityError.SEND_OTP_FAILED
            "error_verify_otp" -> AccountSecurityError.VERIFY_OTP_FAILED
            "error_binded" -> AccountSecurityError.USER_BOUND
            "error_verifier_token" -> AccountSecurityError.INVALID_VERIFIER_TOKEN
            "error_identity_token" -> AccountSecurityError.INVALID_IDENTITY_TOKEN
            "error_mobile_used" -> AccountSecurityError.MOBILE_OR_EMAIL_USED
            "error_email_used" -> AccountSecurityError.MOBILE_OR_EMAIL_USED
            "error_unmatched_password" -> AccountSecurityError.UNMATCHED_PASSWORD
            "error_unmatched_mobile", "error_unmatched_email" -> AccountSecurityError.UNMATCHED_MOBILE_OR_EMAIL
            "error_app_not_configured" -> AccountSecurityError.APP_NOT_CONFIGURED
            "error_ongoing_request" -> AccountSecurityError.ONGOING_REQUEST_EXISTS
            "error_create_request" -> AccountSecurityError.CREATE_REQUEST_FAILED
            "error_delete_request" -> AccountSecurityError.DELETE_REQUEST_FAILED
            "error_no_binding_found" -> AccountSecurityError.BINDING_INFO_NOT_FOUND
            "error_params" -> CommonError.INVALID_PARAMETERS
            "error_server" -> CommonError.SERVER_ERROR
            "error_unsupported_platform" -> CommonError.UNSUPPORTED_OPERATION
            else -> CommonError.UNKNOWN_ERROR.withCauseMessage(response.toString())
        }
    }


}
