/*
 * Holds the device id and next refresh time Gson reads from snake_case JSON keys.
 */
package com.ixtefen.sdk.android.deviceId.api

import com.google.gson.annotations.SerializedName

class DeviceIdResponse {
    @SerializedName("next_refresh_time")
    var nextRefreshTimeInSeconds: Long = 0

    @SerializedName("device_id")
    var deviceId: String = ""
}
