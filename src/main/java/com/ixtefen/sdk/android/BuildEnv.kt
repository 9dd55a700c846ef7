/*
 * Reports the device's Android API level and release string, and whether the host app was built
 * debuggable. The nested Version object compares Build.VERSION.SDK_INT against named API levels.
 * isDebuggable reads the flags of the Application stored in MSDK. That property is lateinit, so
 * isDebuggable throws if called before MSDKInitializer.create has set it.
 */
package com.ixtefen.sdk.android

import android.content.pm.ApplicationInfo
import android.os.Build

object BuildEnv {

    object Version {
        const val ANDROID_5: Int = 21
        const val ANDROID_6: Int = 23
        const val ANDROID_7: Int = 24
        const val ANDROID_8: Int = 26
        const val ANDROID_9: Int = 28
        const val ANDROID_10: Int = 29
        const val ANDROID_11: Int = 30
        const val ANDROID_12: Int = 31
        const val ANDROID_13: Int = 33
        const val ANDROID_15: Int = 35

        fun isAndroid5Above(): Boolean {
            // Strict comparison, unlike the orAbove checks: API 21 itself gives false, and only
            // API 22 and up give true.
            return Build.VERSION.SDK_INT > ANDROID_5
        }

        fun isAndroid6orAbove(): Boolean {
            return Build.VERSION.SDK_INT >= ANDROID_6
        }

        fun isAndroid7orAbove(): Boolean {
            return Build.VERSION.SDK_INT >= ANDROID_7
        }

        fun isAndroid8orAbove(): Boolean {
            return Build.VERSION.SDK_INT >= ANDROID_8
        }

        fun isAndroid8Above(): Boolean {
            // Strict comparison, unlike isAndroid8orAbove: API 26 gives false, and only API 27 and
            // up give true.
            return Build.VERSION.SDK_INT > ANDROID_8
        }

        fun isAndroid9orAbove(): Boolean {
            return Build.VERSION.SDK_INT >= ANDROID_9
        }

        fun isAndroid10orAbove(): Boolean {
            return Build.VERSION.SDK_INT >= ANDROID_10
        }


        fun isAndroid11orAbove(): Boolean {
            return Build.VERSION.SDK_INT >= ANDROID_11
        }

        fun isAndroid12orAbove(): Boolean {
            return Build.VERSION.SDK_INT >= ANDROID_12
        }

        fun isAndroid13orAbove(): Boolean {
            return Build.VERSION.SDK_INT >= ANDROID_13
        }

        fun isAndroid15orAbove(): Boolean {
            return Build.VERSION.SDK_INT >= ANDROID_15
        }

        /** Property form of [isAndroid13orAbove], for Kotlin callers. */
        val isAndroid13orAbove: Boolean @JvmName("isAndroid13orAboveValue") get() = isAndroid13orAbove()

        val sdkInt: Int get() = Build.VERSION.SDK_INT

        val releaseName: String get() = Build.VERSION.RELEASE

    }

    fun isDebuggable(): Boolean {
        // Masks the manifest flags with FLAG_DEBUGGABLE, so any nonzero result means the
        // debuggable bit is set. MSDKConfigs.Builder.build falls back to this when debug mode was
        // not set explicitly.
        return 0 != (MSDK.application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE)
    }

    /** Property form of [isDebuggable], for Kotlin callers. */
    val isDebuggable: Boolean @JvmName("isDebuggableValue") get() = isDebuggable()

}
