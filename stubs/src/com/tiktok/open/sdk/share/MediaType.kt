// Stand-in for the TikTok OpenSDK (com.tiktok.open.sdk:tiktok-open-sdk-share), which no registry
// here serves: the kind of media shared.
package com.tiktok.open.sdk.share

enum class MediaType {
    VIDEO,
    IMAGE
}
