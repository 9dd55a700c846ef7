// Stand-in for the TikTok OpenSDK (com.tiktok.open.sdk:tiktok-open-sdk-share), which no registry
// here serves: TikTok's answer to a share request.
package com.tiktok.open.sdk.share

data class ShareResponse(
    val errorCode: Int,
    val errorMsg: String?
) {
    val isSuccess: Boolean
        get() = errorCode == 0
}
