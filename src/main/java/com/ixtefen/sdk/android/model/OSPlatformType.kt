/*
 * Integer codes for the operating system a client runs on.
 */
package com.ixtefen.sdk.android.model

internal object OSPlatformType {
    internal const val UNKNOWN: Int = 0
    internal const val IOS: Int = 1
    internal const val ANDROID: Int = 2
    internal const val PC: Int = 3
}
