package com.ixtefen.sdk.android.login.guest.api

import com.ixtefen.sdk.android.login.LoginConstants
import com.ixtefen.sdk.android.utils.MetaDataProvider
import com.google.gson.annotations.SerializedName

/**
 * Request payload for guest registration.
 *
 * @property password The password to set for the new account.
 */
class GuestRegisterRequest(
    @SerializedName("password")
    val password: String,
    @SerializedName("client_type")
    val clientType: Int = 2,
    @SerializedName("app_id")
    val appId: Int = MetaDataProvider.getAppIdInt(),
    @SerializedName("source")
    val source: Int = MetaDataProvider.getChannelSource(),
    @SerializedName("redirect_uri")
    val redirectUri: String = LoginConstants.REDIRECT_URL,
)
