/*
 * Captures device, app, locale and login details for log reports and flattens them into a
 * form-field map. Optional login and device values come through the constructor, and the remaining
 * values are read once when the object is built, so an instance kept around keeps its first
 * readings. fieldMap walks the fields by reflection and uses each field's SerializedName as the
 * key, giving the map that GopLoggingApi.report expands into form fields.
 */
package com.ixtefen.sdk.android.logging.gop.model

import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.deviceId.DeviceFingerprint
import com.ixtefen.sdk.android.deviceId.DeviceIdManager
import com.ixtefen.sdk.android.utils.DeviceUtils
import com.ixtefen.sdk.android.utils.LocaleUtils
import com.ixtefen.sdk.android.utils.MetaDataProvider
import com.ixtefen.sdk.android.utils.NetworkUtils
import com.ixtefen.sdk.android.utils.PackageManagerUtils
import com.google.gson.annotations.SerializedName
import java.util.Locale

internal data class GopLoggingMetadata(
    @SerializedName("macAddress")
    val macAddress: String? = null,
    @SerializedName("location")
    val location: String? = null,
    @SerializedName("orientation")
    val orientation: String? = null,
    @SerializedName("is_rooted")
    val isRooted: Int? = null,
    @SerializedName("open_id")
    val openId: String? = null,
    @SerializedName("login_platform")
    val loginPlatform: String? = null,
    @SerializedName("login_platform_app_installed")
    val loginPlatformAppInstalled: Int? = null
) {

    /**
     * This is read once so that language, locale and country all come from the same Locale; it has
     * no SerializedName, so fieldMap leaves it out.
     */
    private val defaultLocale: Locale = LocaleUtils.locale

    /**
     * For example, a releaseName of 13 and an sdkInt of 33 give "Android 13 (API 33)".
     */
    @SerializedName("os")
    val os: String = "Android " + BuildEnv.Version.releaseName + " (API " + BuildEnv.Version.sdkInt + ")"

    @SerializedName("device")
    val device = DeviceFingerprint.deviceName

    @SerializedName("brand")
    val brand = DeviceFingerprint.brandName

    @SerializedName("language")
    val language: String = defaultLocale.displayLanguage

    @SerializedName("locale")
    val locale = LocaleUtils.convertToString(defaultLocale)

    @SerializedName("country")
    val country: String = defaultLocale.displayCountry

    @SerializedName("network")
    val network = NetworkUtils.getNetworkName()

    @SerializedName("free_memory")
    val freeMemory = DeviceUtils.freeMemoryDisplay

    @SerializedName("free_disk_space")
    val freeDiskSpace = DeviceUtils.freeDiskSpaceDisplay

    @SerializedName("msdk_version")
    val msdkVersion = MSDK.versionName

    @SerializedName("msdk_env")
    val msdkEnv = MSDK.configs.environment.name

    @SerializedName("app_id")
    val appId = MetaDataProvider.appId

    @SerializedName("app_version")
    val appVersion = PackageManagerUtils.getAppVersion()

    @SerializedName("app_name")
    val appName = PackageManagerUtils.appName

    @SerializedName("device_id")
    val deviceId: String = DeviceIdManager.getLegacyDeviceId().toString()

    /** Collects every non-null field that has a non-empty serialized name, keyed by that name. */
    fun fieldMap(): Map<String, Any> {
        val linkedHashMap = LinkedHashMap<String, Any>()
        // declaredFields covers both constructor and body properties because Kotlin places
        // SerializedName on the backing field; the map follows the order the JVM returns, which
        // the JVM does not guarantee.
        for (field in javaClass.declaredFields) {
            try {
                val serializedName = field.getAnnotation(SerializedName::class.java)?.value
                // get works on these private fields without setAccessible because the call comes
                // from the declaring class itself.
                val value = field.get(this)
                // Null values, such as constructor options left unset, are skipped, so the request
                // simply lacks those keys.
                if (!serializedName.isNullOrEmpty() && value != null) {
                    linkedHashMap[serializedName] = value
                }
            } catch (e: Exception) {
                // fields that cannot be read are left out
            }
        }
        return linkedHashMap
    }
}
