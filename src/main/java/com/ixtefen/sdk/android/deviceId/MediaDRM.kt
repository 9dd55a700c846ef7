/*
 * Opens a MediaDrm handle for a fixed scheme UUID when constructed and reads its vendor string and
 * its device unique id, the id formatted as hex. A getter returns an empty string when the handle
 * is missing or a read throws. close releases the handle.
 */
package com.ixtefen.sdk.android.deviceId

import android.media.MediaDrm
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.utils.LocaleUtils
import java.util.UUID

/**
 * Thin wrapper around the Widevine [MediaDrm] instance used to read device properties.
 */
class MediaDRM : AutoCloseable {

    private val widevineUUID = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")

    /**
     * If construction throws, the handle stays null and both getters below return an empty string.
     */
    private val _drm: MediaDrm? = try {
        MediaDrm(widevineUUID)
    } catch (e: Exception) {
        null
    }

    private fun getDrm(): MediaDrm? = _drm

    fun getVendor(): String {
        return try {
            getDrm()?.getPropertyString(MediaDrm.PROPERTY_VENDOR) ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    @Suppress("SpellCheckingInspection")
    private fun bytesToHex(bytes: ByteArray): String {
        return bytes.joinToString("") {
            // Masking with 0xff avoids sign extension, so byte -1 becomes "ff"; each byte yields
            // two lowercase digits, e.g. 16 bytes give 32 characters.
            String.format(LocaleUtils.locale, "%02x", it.toInt() and 0xff)
        }
    }

    fun getUID(): String {
        var drmUniqueId = ""
        try {
            val id = getDrm()?.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID) ?: byteArrayOf()
            if (id.isNotEmpty()) {
                drmUniqueId = bytesToHex(id)
            }
        } catch (e: Exception) {
            // unavailable DRM property: fall back to an empty id
        }
        return drmUniqueId
    }

    override fun close() {
        if (BuildEnv.Version.isAndroid9orAbove()) {
            val mediaDrm = getDrm()
            mediaDrm?.release()
        } else {
            getDrm()?.release()
        }
    }
}
