/*
 * Collects device and build details for identification. Each value goes through getField, so
 * nothing is read from the device until PrivacyPolicyManager reports agreement. Until then callers
 * get "", 0 or null. Settings.Secure lookups also turn any exception into "". randomUUID is kept
 * in crypto shared preferences so it stays the same across reads, and the IMEI also needs the
 * read-phone-state permission.
 */
package com.ixtefen.sdk.android.deviceId

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import androidx.core.content.edit
import androidx.core.telephony.TelephonyManagerCompat
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.exts.getCryptoSharedPreferences
import com.ixtefen.sdk.android.exts.getStorageNamePrefix
import com.ixtefen.sdk.android.permission.PermissionUtils
import com.ixtefen.sdk.android.privacy.PrivacyPolicyManager
import java.util.UUID

internal object DeviceFingerprint {

    val fingerprint: String get() = getStringField { Build.FINGERPRINT }

    val androidReleaseVersion: String get() = getStringField { Build.VERSION.RELEASE }

    val androidSdkVersion: Int get() = getField(0) { Build.VERSION.SDK_INT }

    val deviceName: String get() = getStringField { Build.MODEL }

    val brandName: String get() = getStringField { Build.MANUFACTURER }

    val productName: String get() = getStringField { Build.PRODUCT }

    val buildDate: Long get() = getField(0L) { Build.TIME }

    val buildId: String get() = getStringField { Build.ID }

    val buildDisplay: String get() = getStringField { Build.DISPLAY }

    val cpuABIs: String get() = getStringField { Build.SUPPORTED_ABIS.joinToString(",") }

    val hardware: String get() = getStringField { Build.HARDWARE }

    /**
     * String form of getField, with "" as the value returned before agreement.
     */
    private fun getStringField(provider: () -> String) = getField("", provider)

    // Device data is only read once the privacy policy has been agreed to
    private fun <T> getField(fallback: T, provider: () -> T): T {
        // Checked again on every access, with nothing cached, so values switch from the fallback
        // to real data as soon as agreement is given. When not agreed the provider lambda never
        // runs.
        return if (!PrivacyPolicyManager.isAgreed()) {
            fallback
        } else {
            provider()
        }
    }

    /**
     * Wraps the lookup in getStringField, so it returns "" both before agreement and when the
     * settings read throws.
     */
    private fun getSettingField(context: Context, fieldName: String): String {
        return try {
            getStringField { Settings.Secure.getString(context.contentResolver, fieldName) }
        } catch (e: Exception) {
            ""
        }
    }

    fun getAndroidId(context: Context): String {
        return getSettingField(context, Settings.Secure.ANDROID_ID)
    }

    val randomUUID: String
        get() {
            // The preference is only opened, and a UUID only created, after agreement. Before that
            // the result is "" and nothing is stored.
            return getStringField {
                val cryptoPrefs = MSDK.application.getCryptoSharedPreferences(
                    MSDK.getStorageNamePrefix()
                )
                val uuidStored = cryptoPrefs.getString("uuid", "").orEmpty()
                // A stored empty string counts as missing, because "" is also the default passed
                // to getString. The first read after agreement writes a new UUID, and later reads
                // return that same value.
                uuidStored.ifEmpty {
                    val newUUID = UUID.randomUUID().toString()
                    cryptoPrefs.edit {
                        putString("uuid", newUUID)
                    }
                    newUUID
                }
            }
        }

    fun getGcboosterUUID(context: Context) = getSettingField(context, "gcbooster_uuid")

    fun getMqsUUID(context: Context) = getSettingField(context, "key_mqs_uuid")

    fun getAdAAID(context: Context) = getSettingField(context, "ad_aaid")

    val socManufacturer: String
        get() {
            // Build.SOC_MANUFACTURER and SOC_MODEL only exist from Android 12, so older versions
            // return "" without checking agreement.
            return if (BuildEnv.Version.isAndroid12orAbove()) {
                getStringField { Build.SOC_MANUFACTURER }
            } else {
                ""
            }
        }

    val socModel: String
        get() {
            return if (BuildEnv.Version.isAndroid12orAbove()) {
                getStringField { Build.SOC_MODEL }
            } else {
                ""
            }
        }

    fun getImei(context: Context): String {
        // Agreement is checked before the permission, so no permission check happens until the
        // policy is accepted.
        if (!PrivacyPolicyManager.isAgreed()) {
            return ""
        }
        if (!PermissionUtils.checkReadPhoneStatePermission(context)) {
            return ""
        }
        // A missing service, or one that is not a TelephonyManager, gives null, which orEmpty
        // turns into "". A SecurityException during the read also yields "".
        return try {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            telephonyManager?.let {
                TelephonyManagerCompat.getImei(telephonyManager)
            }.orEmpty()
        } catch (e: SecurityException) {
            ""
        }
    }

    val DRM: MediaDRM?
        get() {
            // Before agreement this returns null and no MediaDRM is created. After agreement each
            // access builds a new instance.
            return getField(null) { MediaDRM() }
        }
}
