/*
 * Extends the generate request body with the existing id, sent as device_id.
 */
package com.ixtefen.sdk.android.deviceId.api

import com.google.gson.annotations.SerializedName

class DeviceIdRefreshRequest(
    data: DeviceFingerprintData,

    @SerializedName("device_id")
    val deviceId: String
) : DeviceIdRequest(
    data = data,
)
