package com.ixtefen.sdk.android.log

/**
 * The logged-in user's details attached to logs and crash reports.
 */
class LoginMetadata(
    val openId: String,
    val accessToken: String,
    platform: Int,
    localPlatformInstalled: Boolean,
) : LogMetadata {
    val loginPlatformType: Int = platform
    val loginPlatformAppInstalled: Boolean = localPlatformInstalled
}
