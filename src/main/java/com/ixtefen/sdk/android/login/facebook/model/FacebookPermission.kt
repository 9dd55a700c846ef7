package com.ixtefen.sdk.android.login.facebook.model

/**
 * Facebook read permissions; [value] is the name Facebook's login takes.
 */
enum class FacebookPermission(val value: String) {
    PROFILE("public_profile"),
    EMAIL("email"),
    FRIENDS("user_friends")
}
