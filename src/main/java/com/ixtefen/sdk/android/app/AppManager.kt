package com.ixtefen.sdk.android.app

import com.ixtefen.sdk.android.model.PlatformType
import com.ixtefen.sdk.android.utils.PackageManagerUtils

object AppManager {

    /**
     * Get the installed app package name of the specify platform
     * @param platform The platform type of [PlatformType]
     * @return If the platform is installed, return the package name , else return empty string.
     */
    fun getInstalledPackageName(platform: Int): String {

        // Unknown platform codes give an empty list, so the result is "".
        val packageNames = when (platform) {
            PlatformType.FACEBOOK -> arrayOf(
                "com.facebook.katana",  // main package
                "com.facebook.lite" // lite package
            )

            PlatformType.WHATSAPP -> arrayOf(
                "com.whatsapp", // main package
                "com.whatsapp.w4b" // business package
            )

            PlatformType.VK -> arrayOf("com.vkontakte.android")
            PlatformType.LINE -> arrayOf("jp.naver.line.android")
            PlatformType.TELEGRAM -> arrayOf("org.telegram.messenger")
            PlatformType.TWITTER -> arrayOf("com.twitter.android")
            PlatformType.TIKTOK -> arrayOf(
                "com.ss.android.ugc.trill",
                "com.zhiliaoapp.musically"
            )

            PlatformType.INSTAGRAM -> arrayOf("com.instagram.android")
            else -> emptyArray()
        }

        var installedPackageName: String? = null

        // Array order is priority: the first installed package wins, so the main app is chosen
        // over the lite or business variant.
        for (packageName in packageNames) {
            if (PackageManagerUtils.isPackageInstalled(packageName)) {
                installedPackageName = packageName
                break
            }
        }
        // An empty string, never null, signals "not installed".
        return installedPackageName ?: ""

    }

    /**
     * Check if the specify platform is installed in the user devices
     * @param platform the specify platform of the [PlatformType]
     * @return If the platform is installed, return true, else return false
     */
    fun isInstalled(platform: Int): Boolean {
        // Each call queries the package manager again; nothing is cached.
        return getInstalledPackageName(platform).isNotEmpty()
    }

    /**
     * Get the installed app version string of the specify platform
     * @param platform The platform type of [PlatformType]
     * @return If the platform is installed, return version string , else return empty string.
     */
    fun getInstalledVersion(platform: Int): String {
        // The package lookup runs again here, separately from isInstalled().
        val installedPackageName = getInstalledPackageName(platform)
        return if (installedPackageName.isNotEmpty()) {
            PackageManagerUtils.getPackageVersion(installedPackageName)
        } else ""
    }

    /**
     * Get the installed app version code of the specify platform
     * @param platform The platform type of [PlatformType]
     * @return If the platform is installed, return version code , else return 0.
     */
    fun getInstalledVersionCode(platform: Int): Long {
        val installedPackageName = getInstalledPackageName(platform)
        return if (installedPackageName.isNotEmpty()) {
            // 0 means not installed. This relies on installed apps reporting a nonzero code.
            PackageManagerUtils.getPackageVersionCode(installedPackageName)
        } else 0
    }
}
