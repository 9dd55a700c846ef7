/*
 * Builds the Gson-serialized request body for the guest token grant. The caller supplies only uid
 * and password, and the app identity, channel source and redirect URL default from
 * MetaDataProvider and LoginConstants.
 */
package com.ixtefen.sdk.android.login.guest.api

import com.ixtefen.sdk.android.login.LoginConstants
import com.ixtefen.sdk.android.utils.MetaDataProvider
import com.google.gson.annotations.SerializedName

/**
 * The default values are evaluated each time an instance is constructed, so every request reads
 * the MetaDataProvider values current at that moment.
 */
class GuestGrantRequest(
    @SerializedName("uid") val uid: ULong,
    @SerializedName("password") val password: String,
    @SerializedName("response_type") val responseType: String = "token",
    @SerializedName("client_type") val clientType: Int = 2,
    @SerializedName("client_id") val clientId: String = MetaDataProvider.appId,
    @SerializedName("client_secret") val clientSecret: String = MetaDataProvider.appKey,
    @SerializedName("source") val source: Int = MetaDataProvider.channelSource,
    @SerializedName("redirect_uri") val redirectUri: String = LoginConstants.REDIRECT_URL
)
