/*
 * Provides device identifiers in two forms. The first is a legacy numeric id, computed locally
 * from hashes of the Android ID and IMEI and stored in "SERVICE_PREF". The second is a
 * server-issued id from DeviceIdApi, cached as JSON in prefixed crypto preferences under a key
 * chosen by environment. getDeviceId and refreshDeviceId share one Mutex, so each cache read,
 * network call and cache write runs as one unit. Network calls run on MSDKDispatchers.IO.
 * getFingerprints serialises DeviceFingerprintData to pretty-printed JSON.
 */
package com.ixtefen.sdk.android.deviceId

import android.content.SharedPreferences
import androidx.core.content.edit
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.deviceId.api.DeviceFingerprintData
import com.ixtefen.sdk.android.deviceId.api.DeviceIdApi
import com.ixtefen.sdk.android.deviceId.api.DeviceIdResponse
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.getCryptoSharedPreferences
import com.ixtefen.sdk.android.exts.getStorageNamePrefix
import com.ixtefen.sdk.android.exts.toJsonOrEmpty
import com.ixtefen.sdk.android.gson.GsonFactory
import com.ixtefen.sdk.android.privacy.PrivacyPolicyManager
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.math.abs

internal object DeviceIdManager {
    private const val DEVICE_ID_KEY = "deviceId"
    /**
     * A separate key lets sandbox and production ids sit side by side in the same preferences
     * file.
     */
    private const val DEVICE_ID_SANDBOX_KEY = "deviceId.sandbox"

    private val deviceIdMutex = Mutex()

    fun getLegacyDeviceId(): Long {
        // Returns 0 before agreement, without touching preferences.
        if (!PrivacyPolicyManager.isAgreed()) {
            return 0
        }
        val context = MSDK.application
        val pref = context.getCryptoSharedPreferences("SERVICE_PREF")
        val savedDeviceId = pref.getLong("DEVICE_ID", -1)
        // Only positive values count as a saved id, and the default -1 means none is stored.
        if (savedDeviceId > 0) {
            return savedDeviceId
        }
        val androidId = DeviceFingerprint.getAndroidId(context)
        val imei = DeviceFingerprint.getImei(context)

        // An empty id (no agreement, no permission or a failed lookup) is replaced by a random
        // UUID hash. Because the result is then stored, later calls still return the same value.
        val hashAndroid = hashId(androidId)
        val hashImei = hashId(imei)

        // Long arithmetic wraps silently on overflow.
        var result = 31 * hashAndroid + hashImei

        result = abs(result)

        pref.edit {
            putLong("DEVICE_ID", result)
        }

        return result
    }

    private fun getDeviceIdSp(): SharedPreferences {
        return MSDK.application.getCryptoSharedPreferences("${MSDK.getStorageNamePrefix()}.SERVICE_PREF")
    }

    /**
     * Any environment other than PRODUCTION uses the sandbox key.
     */
    private fun getDeviceIdKey(): String {
        return when (MSDK.getConfigs().environment) {
            MSDK.Environment.PRODUCTION -> DEVICE_ID_KEY
            else -> DEVICE_ID_SANDBOX_KEY
        }
    }

    /**
     * Returns a default DeviceIdResponse when nothing is stored or the JSON fails to parse.
     * Callers treat an empty deviceId as "no id yet".
     */
    private fun getCachedDeviceIdData(): DeviceIdResponse {
        val pref = getDeviceIdSp()
        val deviceIdDataString = pref.getString(getDeviceIdKey(), "").orEmpty()
        val gson = GsonFactory.gson
        var deviceIdData = DeviceIdResponse()
        if (deviceIdDataString.isNotEmpty()) {
            try {
                deviceIdData = gson.fromJson(deviceIdDataString, DeviceIdResponse::class.java)
            } catch (e: Exception) {
                // unreadable cached data falls back to an empty response
            }
        }
        return deviceIdData
    }

    private fun saveDeviceIdData(deviceIdData: DeviceIdResponse) {
        getDeviceIdSp().edit {
            putString(getDeviceIdKey(), GsonFactory.gson.toJsonOrEmpty(deviceIdData))
        }
    }

    suspend fun getDeviceId(): String {
        // The lock is held across the network call. A caller that waits then reads the id the
        // first caller saved, so a second id is not generated.
        deviceIdMutex.withLock {
            val cachedDeviceIdData = getCachedDeviceIdData()

            if (cachedDeviceIdData.deviceId.isEmpty()) {
                // On failure nothing is cached, so the next call tries to generate again.
                when (val result = withContext(MSDKDispatchers.IO) { DeviceIdApi.generateDeviceId() }) {
                    is Result.Failure -> return ""
                    is Result.Success -> {
                        saveDeviceIdData(result.data)
                        return result.data.deviceId
                    }
                }
            }
            return cachedDeviceIdData.deviceId
        }
    }

    suspend fun refreshDeviceId() {
        deviceIdMutex.withLock {
            val cachedDeviceIdData = getCachedDeviceIdData()

            // Compares the stored next-refresh time with the current time in epoch seconds. For
            // example, a next refresh of 1000 with now at 999 returns early, while now at 1000
            // goes on to refresh.
            if (cachedDeviceIdData.nextRefreshTimeInSeconds > TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())) {
                return
            }
            val oldDeviceId = cachedDeviceIdData.deviceId

            // There is nothing to refresh until getDeviceId has stored an id.
            if (oldDeviceId.isEmpty()) {
                return
            }

            // On failure the old cache stays, including its past refresh time, so the next call
            // tries again.
            when (val result = withContext(MSDKDispatchers.IO) { DeviceIdApi.refreshDeviceId(oldDeviceId) }) {
                is Result.Failure -> {}
                is Result.Success -> {
                    saveDeviceIdData(result.data)
                }
            }
        }
    }

    private fun hashId(id: String): Long {
        if (id.isEmpty()) {
            // Reached only from getLegacyDeviceId, whose stored result keeps this random value
            // from changing later reads.
            return UUID.randomUUID().hashCode().toLong()
        }
        return id.hash()
    }

    private fun String.hash(): Long {
        // A polynomial hash over UTF-16 code units, starting from this seed. For example, "a"
        // gives 31 × 1125899906842573 + 97 = 34902897112119860.
        var hashCode = 1125899906842573L
        val stringLength = this.length
        for (i in 0 until stringLength) {
            hashCode = 31 * hashCode + this[i].code.toLong()
        }
        return hashCode
    }

    fun getFingerprints(): String {
        // Serialises a newly built DeviceFingerprintData as pretty-printed JSON.
        val data = DeviceFingerprintData()

        return GsonFactory.prettyGson.toJson(data)
    }

}
