/*
 * Persists push settings in preferences from getCryptoSharedPreferences, named from the SDK
 * storage prefix plus ".fcm". It keeps the last registered token and the chosen platform. The
 * companion's config supplies the platform default until a platform has been stored. Every
 * instance opens preferences by the same name expression, so separate instances read and write the
 * same values.
 */
package com.ixtefen.sdk.android.push

import android.content.SharedPreferences
import androidx.core.content.edit
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.exts.getCryptoSharedPreferences
import com.ixtefen.sdk.android.exts.getStorageNamePrefix
import com.ixtefen.sdk.android.push.model.PushConfig
import com.ixtefen.sdk.android.push.model.PushConfig.Platform

class PushDataStorage {
    companion object {
        private const val KEY_LAST_REGISTRATION_TOKEN = "fcm_last_token"
        private const val KEY_PLATFORM_TYPE = "fcm_platform_type"
        /**
         * PushManager.setPushConfig replaces this shared config. Here it is only read as the
         * fallback platform when none has been stored.
         */
        var config: PushConfig = PushConfig.Builder().build()
    }

    private val name = "${MSDK.getStorageNamePrefix()}.fcm"
    private val sharedPrefs: SharedPreferences =
        MSDK.getApplication().getCryptoSharedPreferences(name)
    /**
     * A missing key reads as "", and writing "" is how PushInitializer clears the record on
     * logout.
     */
    var lastRegisteredToken: String
        get() = sharedPrefs.getString(KEY_LAST_REGISTRATION_TOKEN, "").orEmpty()
        set(value) = sharedPrefs.edit { putString(KEY_LAST_REGISTRATION_TOKEN, value) }
    var platform: Platform
        get() {
            // The stored int is compared only with BEEPOST.type, and any other value maps to
            // FIREBASE. For example, if nothing is stored and config.platform is BEEPOST, the
            // default BEEPOST.type is returned and the result is BEEPOST.
            return if (sharedPrefs.getInt(
                    KEY_PLATFORM_TYPE,
                    config.platform.type
                ) == Platform.BEEPOST.type
            ) {
                Platform.BEEPOST
            } else Platform.FIREBASE
        }

        set(value) {
            sharedPrefs.edit {
                putInt(KEY_PLATFORM_TYPE, value.type)
            }
        }
}
