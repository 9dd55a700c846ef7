/*
 * Lists the reason strings the server returns for token failures and maps each one to an SDK
 * error. @StringDef lets lint restrict annotated parameters and properties to these seven values.
 * toError turns a raw reason into an MSDKError that carries the reason text as its cause message.
 */
package com.ixtefen.sdk.android.login.api

import androidx.annotation.StringDef
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import kotlin.annotation.AnnotationRetention.SOURCE
import kotlin.annotation.AnnotationTarget.FUNCTION
import kotlin.annotation.AnnotationTarget.LOCAL_VARIABLE
import kotlin.annotation.AnnotationTarget.PROPERTY
import kotlin.annotation.AnnotationTarget.VALUE_PARAMETER

@Target(FUNCTION, PROPERTY, VALUE_PARAMETER, LOCAL_VARIABLE)
@StringDef(
    TokenErrorReason.AUTH_ERROR,
    TokenErrorReason.ERROR_TOKEN,
    TokenErrorReason.ERROR_TOKEN_SESSION,
    TokenErrorReason.ERROR_USER_BAN,
    TokenErrorReason.ACCOUNT_SWAPPED,
    TokenErrorReason.INVALID_GRANT,
    TokenErrorReason.SERVER_ERROR
)
/**
 * With SOURCE retention the check exists only at build time, so at runtime any string can still
 * reach toError.
 */
@Retention(SOURCE)
internal annotation class TokenErrorReason {

    companion object {
        const val AUTH_ERROR = "auth_error"
        const val ERROR_TOKEN = "error_token"
        const val ERROR_TOKEN_SESSION = "error_token_session"
        const val ERROR_USER_BAN = "error_user_ban"
        const val ACCOUNT_SWAPPED = "error_account_swapped"
        const val INVALID_GRANT = "invalid_grant"
        const val SERVER_ERROR = "server_error"

        /**
         * Null and unknown reasons both return null. Both token codes collapse to INVALID_TOKEN,
         * and the raw reason is attached as the cause message. For example, "error_token_session"
         * gives LoginError.INVALID_TOKEN with cause "error_token_session", and "server_error"
         * gives CommonError.SERVER_ERROR.
         */
        fun toError(@TokenErrorReason reason: String?): MSDKError? {
            return when (reason) {
                null -> null
                AUTH_ERROR -> LoginError.INVALID_LOGIN_STATUS
                ERROR_TOKEN -> LoginError.INVALID_TOKEN
                ERROR_TOKEN_SESSION -> LoginError.INVALID_TOKEN
                ERROR_USER_BAN -> LoginError.USER_BANNED
                ACCOUNT_SWAPPED -> LoginError.ACCOUNT_SWAPPED
                INVALID_GRANT -> LoginError.ACCESS_TOKEN_INVALID_GRANT
                SERVER_ERROR -> CommonError.SERVER_ERROR
                else -> null
            }?.withCauseMessage(reason)
        }
    }
}
