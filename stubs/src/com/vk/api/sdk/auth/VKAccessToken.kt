// Stand-in for the VK SDK (com.vk.api.sdk.auth.VKAccessToken).
package com.vk.api.sdk.auth

class VKAccessToken(val userId: Long, val accessToken: String)
