// Stand-in for the TikTok OpenSDK (com.tiktok.open.sdk:tiktok-open-sdk-share), which no registry
// here serves: how TikTok lays the shared media out.
package com.tiktok.open.sdk.share

enum class Format {
    DEFAULT,
    GREEN_SCREEN
}
