package com.ixtefen.sdk.android.announcement.model

import com.google.gson.annotations.SerializedName

/**
 * The announcements of one navigation list and the page that shows them. A width or height of 0 or
 * less leaves the dialog at its default size.
 */
class AnnouncementListData(
    @SerializedName("version")
    val version: String = "",
    @SerializedName("template_url")
    val templateUrl: String = "",
    @SerializedName("webview_width")
    val webviewWidth: Int = 0,
    @SerializedName("webview_height")
    val webviewHeight: Int = 0,
    @SerializedName("announcements")
    val announcements: List<AnnouncementEntity> = emptyList(),
)
