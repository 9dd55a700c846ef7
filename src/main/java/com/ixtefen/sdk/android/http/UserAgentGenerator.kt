/*
 * Builds the SDK's User-Agent string in the form token/version(fields). The fields are the device
 * name, Android release, language, lowercased country, host app version and any allowed extra
 * entries, joined by semicolons. Each value is read again from the SDK application, locale and
 * config on every call.
 */
package com.ixtefen.sdk.android.http

import android.content.Context
import android.telephony.TelephonyManager
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.deviceId.DeviceFingerprint
import com.ixtefen.sdk.android.utils.LocaleUtils
import com.ixtefen.sdk.android.utils.PackageManagerUtils

internal object UserAgentGenerator {

    fun generate(): String {
        val productToken = "GarenaMSDK" // SHALL be without whitespace (RFC-7231)
        val productVersion = MSDK.versionName // SHOULD be without whitespace (RFC-7231)
        val locale = LocaleUtils.getLocale()
        // Empty values keep their slot, so an empty country still leaves an empty field between
        // two semicolons.
        val sensitiveInfo = listOf(
            buildDeviceName(),
            "Android ${BuildEnv.Version.releaseName}".trimEnd(),
            locale.language,
            locale.country.lowercase(),
            buildAppVersion(),
            *buildExtra()
        ).joinToString(";") // joined without whitespace
        return String.format(LocaleUtils.getLocale(), "%s/%s(%s)", productToken, productVersion, sensitiveInfo)
    }

    private fun buildDeviceName(): String {
        val suffixBuilder = StringBuilder()

        val app = MSDK.application
        val telephonyManager = app.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // A device whose phone type is none gets "unknown" after its name; if no telephony service
        // is returned, nothing is added.
        if (telephonyManager != null
            && telephonyManager.phoneType == TelephonyManager.PHONE_TYPE_NONE
        ) {
            // device without cellular network
            suffixBuilder.append("unknown")
        }

        // trim drops the joining space when no suffix was added.
        return StringBuilder()
            .append(DeviceFingerprint.deviceName)
            .append(' ')
            .append(suffixBuilder)
            .trim()
            .toString()
    }

    private fun buildAppVersion(): String {
        val packageName = MSDK.application.packageName
        val versionName = PackageManagerUtils.getPackageVersion(packageName)
        val versionCode = PackageManagerUtils.getPackageVersionCode(packageName)
        return "app $versionName $versionCode"
    }

    /**
     * Filter out extra User-Agent elements for potential sensitive info
     */
    private fun buildExtra(): Array<String> {
        return MSDK.configs.extraUserAgent
            .filter { EXTRA_USER_AGENT_REGEX matches it }
            .toTypedArray()
    }

    /**
     * Entries with any other character, such as ';' or '(', or ending in a space, are dropped, so
     * they cannot break the field layout.
     */
    private val EXTRA_USER_AGENT_REGEX = Regex("^(?:[A-Za-z0-9_.\\- ]*[A-Za-z0-9_.\\-])?$")
}
