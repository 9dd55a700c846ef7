// Stand-in for the TikTok OpenSDK (com.tiktok.open.sdk:tiktok-open-sdk-share), which no registry
// here serves: the media of a share request, as content URI strings.
package com.tiktok.open.sdk.share.model

import com.tiktok.open.sdk.share.MediaType

data class MediaContent(
    val mediaType: MediaType,
    val mediaPaths: ArrayList<String>
)
