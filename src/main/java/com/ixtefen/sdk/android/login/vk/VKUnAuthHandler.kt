package com.ixtefen.sdk.android.login.vk

import com.ixtefen.sdk.android.login.handler.LoginUnAuthHandler
import com.vk.api.sdk.VK

/**
 * Signs out of VK. It does not suspend, so a login that follows it in the same activity can
 * still register for its result.
 */
class VKUnAuthHandler : LoginUnAuthHandler {

    override suspend fun unAuthorize(): Boolean {
        VK.logout()
        return true
    }
}
