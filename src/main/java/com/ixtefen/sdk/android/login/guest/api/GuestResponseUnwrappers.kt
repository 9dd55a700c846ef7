package com.ixtefen.sdk.android.login.guest.api

import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.model.DataResponse

/**
 * Takes the envelope of a token grant as it is; its data or error is read by transform().
 */
internal object GuestGrantTokenUnwrapper :
        (DataResponse<AuthTokenResponse>) -> DataResponse<AuthTokenResponse>? {
    override fun invoke(response: DataResponse<AuthTokenResponse>): DataResponse<AuthTokenResponse> = response
}

/**
 * Takes the envelope of a registration as it is; its data or error is read by transform().
 */
internal object GuestRegisterUnwrapper :
        (DataResponse<GuestRegisterResponse>) -> DataResponse<GuestRegisterResponse>? {
    override fun invoke(response: DataResponse<GuestRegisterResponse>): DataResponse<GuestRegisterResponse> = response
}
