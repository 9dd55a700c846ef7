/*
 * Gson JSON body for the guest-token exchange.
 */
package com.ixtefen.sdk.android.bind.api

import com.ixtefen.sdk.android.utils.MetaDataProvider
import com.google.gson.annotations.SerializedName

internal class ExchangeGuestTokenRequestParam(
    @SerializedName("open_id") val openId: String,
    @SerializedName("access_token") val accessToken: String
) {
    /**
     * This is filled from MetaDataProvider when the object is built.
     */
    @SerializedName("app_id")
    val appId = MetaDataProvider.getAppId()
}
