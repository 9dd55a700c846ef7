// Stand-in for the TikTok OpenSDK (com.tiktok.open.sdk:tiktok-open-sdk-share), which no registry
// here serves: what is shared, and where TikTok sends its answer.
package com.tiktok.open.sdk.share

import com.tiktok.open.sdk.share.model.MediaContent

data class ShareRequest(
    val clientKey: String,
    val mediaContent: MediaContent,
    val shareFormat: Format,
    val packageName: String,
    val resultActivityFullPath: String
) {
    /**
     * Green screen takes exactly one medium; any share needs a client key and one medium at least.
     */
    fun validate(): Boolean {
        val count = mediaContent.mediaPaths.size
        if (clientKey.isBlank() || count == 0) return false
        return shareFormat != Format.GREEN_SCREEN || count == 1
    }
}
