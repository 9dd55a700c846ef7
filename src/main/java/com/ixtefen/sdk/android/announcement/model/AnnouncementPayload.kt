package com.ixtefen.sdk.android.announcement.model

import com.google.gson.annotations.SerializedName

/**
 * What one announcement shows.
 */
class AnnouncementPayload(
    @SerializedName("title")
    val title: String = "",
    @SerializedName("content")
    val content: String = "",
    @SerializedName("image_url")
    val imageUrl: String = "",
    @SerializedName("link_url")
    val linkUrl: String = "",
)
