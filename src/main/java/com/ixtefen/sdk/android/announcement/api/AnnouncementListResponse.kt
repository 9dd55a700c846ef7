package com.ixtefen.sdk.android.announcement.api

import com.ixtefen.sdk.android.announcement.model.AnnouncementListData
import com.ixtefen.sdk.android.model.DataResponse

/**
 * The announcement list in the backend's envelope.
 */
typealias AnnouncementListResponse = DataResponse<AnnouncementListData>
