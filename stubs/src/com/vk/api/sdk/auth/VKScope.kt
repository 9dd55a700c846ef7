// Stand-in for the VK SDK (com.vk.api.sdk.auth.VKScope): the permissions asked at login.
package com.vk.api.sdk.auth

enum class VKScope {
    FRIENDS,
    PHOTOS,
    VIDEO,
    WALL,
    OFFLINE
}
