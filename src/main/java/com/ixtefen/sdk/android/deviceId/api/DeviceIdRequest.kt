/*
 * Defines the Gson-serialized request pairing an app id, defaulting to MetaDataProvider.appIdInt,
 * with fingerprint data.
 */
package com.ixtefen.sdk.android.deviceId.api

import com.ixtefen.sdk.android.utils.MetaDataProvider
import com.google.gson.annotations.SerializedName

open class DeviceIdRequest(
    @field:SerializedName("app_id")
    val appId: Int = MetaDataProvider.appIdInt,
    @field:SerializedName("data")
    val data: DeviceFingerprintData,
)
