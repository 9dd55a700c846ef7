/*
 * Looks up facts about the host app and other packages through the PackageManager of the
 * application returned by MSDK.getApplication(). Each lookup checks Version.isAndroid13orAbove():
 * when it is true, the call uses the typed flags-object overload, and otherwise the deprecated Int
 * overload. Most lookups turn NameNotFoundException into null, or into "", 0 or an empty Bundle.
 * The provider, activity and service lookups build a ComponentName from the host package name, so
 * they only find the host app's own components. The object keeps no state, so every call fetches
 * the application again.
 */
package com.ixtefen.sdk.android.utils

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import androidx.core.content.pm.PackageInfoCompat
import com.ixtefen.sdk.android.BuildEnv.Version
import com.ixtefen.sdk.android.MSDK

/**
 * Utilities for PackageManager related operations
 */
object PackageManagerUtils {
    val appName: String
        get() {
            val app = MSDK.getApplication()
            // loadLabel returns the manifest label, localized if it is a string resource, and
            // falls back to the package name when there is no label.
            return app.applicationInfo.loadLabel(app.packageManager).toString()
        }

    /** Function form of [appName], for Kotlin callers. */
    @JvmName("obtainAppName")
    fun getAppName(): String = appName

    val appIcon: Drawable?
        get() {
            val app = MSDK.getApplication()
            return try {
                // A failed lookup yields null instead of throwing.
                app.packageManager.getApplicationIcon(app.packageName)
            } catch (e: PackageManager.NameNotFoundException) {
                null
            }
        }

    /**
     * Gives the host app's versionName, or "" when it is missing.
     */
    fun getAppVersion(): String {
        val packageName = MSDK.getApplication().packageName
        return getPackageVersion(packageName)
    }

    /**
     * Flags of 0 request no optional PackageInfo fields; on the flags-object path the Int is
     * widened to Long.
     */
    private fun getPackageInfo(packageName: String, flags: Int = 0): PackageInfo? {
        return try {
            MSDK.getApplication().packageManager.run {
                if (Version.isAndroid13orAbove()) {
                    getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
                } else {
                    @Suppress("DEPRECATION")
                    getPackageInfo(packageName, flags)
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }

    /**
     * "" covers both a package that is not found and a package whose versionName is null.
     */
    fun getPackageVersion(
        packageName: String,
    ): String = getPackageInfo(packageName)?.versionName ?: ""

    /**
     * PackageInfoCompat merges the major and minor version codes where the platform has both; the
     * result is 0 when the package is not found.
     */
    fun getPackageVersionCode(
        packageName: String,
    ): Long = getPackageInfo(packageName)?.let { PackageInfoCompat.getLongVersionCode(it) } ?: 0

    /**
     * Unlike the lookups above, this does not catch exceptions thrown by the PackageManager.
     */
    fun isIntentValid(intent: Intent) = resolveActivity(intent) != null

    fun resolveActivity(intent: Intent, flags: Int = 0): ResolveInfo? {
        return MSDK.getApplication().packageManager.run {
            if (Version.isAndroid13orAbove()) {
                resolveActivity(intent, PackageManager.ResolveInfoFlags.of(flags.toLong()))
            } else {
                @Suppress("DEPRECATION")
                resolveActivity(intent, flags)
            }
        }
    }

    /**
     * GET_META_DATA is needed, or ApplicationInfo.metaData stays null; an empty Bundle is returned
     * when the app has no meta-data or the lookup fails.
     */
    fun getMetaDataBundle(): Bundle {
        val appInfo = getApplicationInfo(MSDK.getApplication().packageName, PackageManager.GET_META_DATA)
        return appInfo?.metaData ?: Bundle()
    }

    fun isPackageInstalled(packageName: String): Boolean {
        // An installed but disabled package counts as false, and a package hidden by
        // package-visibility rules also reads as false.
        return getApplicationInfo(packageName)?.enabled == true
    }

    fun getApplicationInfo(packageName: String, flags: Int = 0): ApplicationInfo? {
        return try {
            MSDK.getApplication().packageManager.run {
                if (Version.isAndroid13orAbove()) {
                    getApplicationInfo(packageName, PackageManager.ApplicationInfoFlags.of(flags.toLong()))
                } else {
                    @Suppress("DEPRECATION")
                    getApplicationInfo(packageName, flags)
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }

    /**
     * providerName is used verbatim as the class name, so it must be fully qualified;
     * GET_META_DATA is the default so that metaData is filled in.
     */
    fun getProviderInfo(providerName: String, flags: Int = PackageManager.GET_META_DATA): ProviderInfo? {
        return try {
            val packageManager = MSDK.getApplication().packageManager
            val componentName = ComponentName(
                MSDK.getApplication().packageName,
                providerName,
            )
            if (Version.isAndroid13orAbove()) {
                packageManager.getProviderInfo(componentName, PackageManager.ComponentInfoFlags.of(flags.toLong()))
            } else {
                @Suppress("DEPRECATION")
                packageManager.getProviderInfo(componentName, flags)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }

    /**
     * Same contract as getProviderInfo, for activities of the host package.
     */
    fun getActivityInfo(activityName: String, flags: Int = PackageManager.GET_META_DATA): ActivityInfo? {
        return try {
            val packageManager = MSDK.getApplication().packageManager
            val componentName = ComponentName(
                MSDK.getApplication().packageName,
                activityName,
            )
            if (Version.isAndroid13orAbove()) {
                packageManager.getActivityInfo(componentName, PackageManager.ComponentInfoFlags.of(flags.toLong()))
            } else {
                @Suppress("DEPRECATION")
                packageManager.getActivityInfo(componentName, flags)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }

    /**
     * Same contract as getProviderInfo, for services of the host package.
     */
    fun getServiceInfo(serviceName: String, flags: Int = PackageManager.GET_META_DATA): ServiceInfo? {
        return try {
            val packageManager = MSDK.getApplication().packageManager
            val componentName = ComponentName(
                MSDK.getApplication().packageName,
                serviceName,
            )
            if (Version.isAndroid13orAbove()) {
                packageManager.getServiceInfo(componentName, PackageManager.ComponentInfoFlags.of(flags.toLong()))
            } else {
                @Suppress("DEPRECATION")
                packageManager.getServiceInfo(componentName, flags)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }

    fun queryIntentActivities(intent: Intent, flags: Int = 0): MutableList<ResolveInfo> {
        val pkgMgr = MSDK.getApplication().packageManager
        return if (Version.isAndroid13orAbove()) {
            pkgMgr.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(flags.toLong()))
        } else {
            @Suppress("DEPRECATION")
            pkgMgr.queryIntentActivities(intent, flags)
        }
    }

    /**
     * Only the host app's activities count; matches from other apps are ignored.
     */
    fun hasActivity(intent: Intent, flags: Int = 0) =
        queryIntentActivities(intent, flags)
            .any { it.activityInfo.packageName == MSDK.getApplication().packageName }

    fun queryIntentServices(intent: Intent, flags: Int = 0): MutableList<ResolveInfo> {
        val pkgMgr = MSDK.getApplication().packageManager
        return if (Version.isAndroid13orAbove()) {
            pkgMgr.queryIntentServices(intent, PackageManager.ResolveInfoFlags.of(flags.toLong()))
        } else {
            @Suppress("DEPRECATION")
            pkgMgr.queryIntentServices(intent, flags)
        }
    }

    /**
     * Reads serviceInfo, which a query for services fills in, and counts only the host app's
     * services.
     */
    fun hasService(intent: Intent, flags: Int = 0) =
        queryIntentServices(intent, flags)
            .any { it.serviceInfo.packageName == MSDK.getApplication().packageName }

    /**
     * The query runs eagerly when this is called; the filter and map are lazy over the returned
     * Sequence.
     */
    fun findDeeplinkComponents(deeplink: String) =
        queryIntentActivities(
            Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(deeplink)
                // DEFAULT and BROWSABLE, together with MATCH_DEFAULT_ONLY, match only activities
                // whose intent filters accept links opened from a browser.
                addCategory(Intent.CATEGORY_DEFAULT)
                addCategory(Intent.CATEGORY_BROWSABLE)
            },
            flags = PackageManager.MATCH_DEFAULT_ONLY,
        )
            .asSequence()
            .filter { it.activityInfo.packageName == MSDK.getApplication().packageName }
            .mapNotNull { it.activityInfo?.run { ComponentName(packageName, name) } }

    /**
     * Enabling restores the manifest's default state rather than forcing ENABLED, so a component
     * declared disabled stays disabled; DONT_KILL_APP keeps the app process alive.
     */
    fun setComponentEnable(componentName: ComponentName, enable: Boolean) =
        MSDK.getApplication().packageManager.setComponentEnabledSetting(
            componentName,
            if (enable) PackageManager.COMPONENT_ENABLED_STATE_DEFAULT else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP,
        )
}
