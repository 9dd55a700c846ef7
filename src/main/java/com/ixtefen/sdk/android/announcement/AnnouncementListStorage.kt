package com.ixtefen.sdk.android.announcement

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.exts.getStorageName
import com.ixtefen.sdk.android.storage.SharedPrefStorage
import com.ixtefen.sdk.android.utils.SecurityUtils

/**
 * The version of the last announcement list fetched, one per token, server, region and language.
 */
object AnnouncementListStorage {

    private val storage get() = SharedPrefStorage(MSDK.getStorageName("announcement_list"), crypto = false)

    fun setVersion(accessToken: String, serverId: Int, region: String, language: String, version: String) {
        storage.write(key(accessToken, serverId, region, language), version)
    }

    /**
     * A hash, so the access token is not kept in plain text.
     */
    private fun key(accessToken: String, serverId: Int, region: String, language: String): String {
        val raw = "$accessToken|$serverId|$region|$language"
        return SecurityUtils.md5(raw).unwrapOrNull() ?: raw.hashCode().toString()
    }
}
