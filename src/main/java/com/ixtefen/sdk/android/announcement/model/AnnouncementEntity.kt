/*
 * Holds one announcement deserialized by Gson from JSON and decides whether it should show on a
 * given navigation bar now.
 */
package com.ixtefen.sdk.android.announcement.model

import com.google.gson.annotations.SerializedName

import java.util.concurrent.TimeUnit

class AnnouncementEntity(
    @SerializedName("id")
    val id: Long,
    @SerializedName("navigation_bar_id")
    val navigationBarId: Long,
    @SerializedName("priority")
    val priority: Int,
    @SerializedName("display_time_start")
    val displayStartTimeInSeconds: Long,
    @SerializedName("display_time_end")
    val displayEndTimeInSeconds: Long,
    @SerializedName("payload")
    var payload: AnnouncementPayload = AnnouncementPayload()
) {
    /**
     * True only if the bar id matches and the current epoch second is inside the inclusive window;
     * e.g. start 100 and end 200 accept 100 and 200 but not 201.
     */
    fun filter(navigationBarId: Long): Boolean {
        val currentTimeInSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
        return this.navigationBarId == navigationBarId &&
                (currentTimeInSeconds in displayStartTimeInSeconds..displayEndTimeInSeconds)
    }
}
