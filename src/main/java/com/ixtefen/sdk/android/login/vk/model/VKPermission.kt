package com.ixtefen.sdk.android.login.vk.model

/**
 * VK permissions a game can ask for; OFFLINE is always added at login.
 */
enum class VKPermission {
    WALL,
    FRIENDS,
    PHOTOS,
    VIDEO
}
