/*
 * Collects device identifiers and build properties into a payload that Gson serializes under the
 * @SerializedName keys. Constructor parameters default to DeviceFingerprint values. The body
 * fields are read from DeviceFingerprint using MSDK.application. The DRM id and vendor are filled
 * in init from DeviceFingerprint.DRM, which use closes after the reads.
 */
package com.ixtefen.sdk.android.deviceId.api

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.deviceId.DeviceFingerprint
import com.ixtefen.sdk.android.deviceId.MediaDRM
import com.google.gson.annotations.SerializedName

/**
 * Default values are evaluated for each construction, so every instance reads DeviceFingerprint
 * when it is built; passing an argument replaces only that field.
 */
@Suppress("SpellCheckingInspection")
class DeviceFingerprintData(
    @SerializedName("random_uuid")
    val randomUUID: String = DeviceFingerprint.randomUUID,

    @SerializedName("fingerprint")
    val fingerprint: String = DeviceFingerprint.fingerprint,

    @SerializedName("android_version_release")
    val androidReleaseVersion: String = DeviceFingerprint.androidReleaseVersion,

    @SerializedName("android_version_sdk")
    val androidSdkVersion: String = DeviceFingerprint.androidSdkVersion.toString(),

    @SerializedName("model")
    val model: String = DeviceFingerprint.deviceName,

    @SerializedName("brand")
    val brand: String = DeviceFingerprint.brandName,

    @SerializedName("product_name")
    val productName: String = DeviceFingerprint.productName,

    @SerializedName("build_date")
    val buildDate: String = DeviceFingerprint.buildDate.toString(),

    @SerializedName("build_id")
    val buildId: String = DeviceFingerprint.buildId,

    @SerializedName("build_display")
    val buildDisplay: String = DeviceFingerprint.buildDisplay,

    @SerializedName("cpu_abis")
    val cpuABIs: String = DeviceFingerprint.cpuABIs,

    @SerializedName("soc_manufacturer")
    val socManufacturer: String = DeviceFingerprint.socManufacturer,

    @SerializedName("soc_model")
    val socModel: String = DeviceFingerprint.socModel,

    @SerializedName("hardware")
    val hardware: String = DeviceFingerprint.hardware,
) {
    /**
     * Body properties are not constructor parameters, so callers cannot override them; they are
     * computed when the instance is created.
     */
    @SerializedName("android_id")
    val androidId: String = DeviceFingerprint.getAndroidId(MSDK.application)

    @SerializedName("gcbooster_uuid")
    val gcboosterUUID: String = DeviceFingerprint.getGcboosterUUID(MSDK.application)

    @SerializedName("key_mqs_uuid")
    val mqsUUID: String = DeviceFingerprint.getMqsUUID(MSDK.application)

    @SerializedName("ad_aaid")
    val adAAID: String = DeviceFingerprint.getAdAAID(MSDK.application)

    @SerializedName("imei")
    val imei: String = DeviceFingerprint.getImei(MSDK.application)

    /**
     * Assigned only in init, because this value and the vendor come from the same DRM handle.
     */
    @SerializedName("drm_id")
    val drmID: String

    @SerializedName("drm_vendor")
    val drmVendor: String

    init {
        // A lambda cannot initialise the val properties, so the results pass through these locals;
        // both stay empty when DRM is null or yields nothing.
        var uid = ""
        var vendor = ""
        // the DRM handle is released once both values are read
        DeviceFingerprint.DRM.use { drm: MediaDRM? ->
            uid = drm?.getUID() ?: ""
            // Both reads happen inside use, before close releases the handle.
            vendor = drm?.getVendor() ?: ""
        }
        drmID = uid
        drmVendor = vendor
    }
}
