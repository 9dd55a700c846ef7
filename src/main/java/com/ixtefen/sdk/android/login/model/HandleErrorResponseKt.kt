/*
 * Maps a response code to an SDK error, with null meaning success. Codes 1002 to 1006 get specific
 * errors, the legacy default code gets an unknown error, and 1001 and every other code get a
 * server error.
 */
package com.ixtefen.sdk.android.login.model

import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.DataResponse
import com.ixtefen.sdk.android.model.LegacyResponseCode
import com.ixtefen.sdk.android.model.MSDKError

internal fun DataResponse<*>.getError(): MSDKError? = when (code) {
    1002 -> CommonError.INVALID_PARAMETERS
    1003 -> LoginError.INVALID_LOGIN_STATUS
    1004, 1005 -> CommonError.UNSUPPORTED_OPERATION
    1006 -> CommonError.REQUEST_EXCEEDS_LIMIT
    1001, -> CommonError.SERVER_ERROR
    LegacyResponseCode.SUCCESS -> null
    LegacyResponseCode.DEFAULT -> CommonError.UNKNOWN_ERROR
    else -> CommonError.SERVER_ERROR
}
