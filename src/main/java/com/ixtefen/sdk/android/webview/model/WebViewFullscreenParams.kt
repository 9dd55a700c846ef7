package com.ixtefen.sdk.android.webview.model

import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.view.WindowInsetsController
import androidx.annotation.RequiresApi
import androidx.annotation.VisibleForTesting
import com.ixtefen.sdk.android.BuildEnv

/**
 * Initialization parameters of the fullscreen WebView
 */
class WebViewFullscreenParams @JvmOverloads constructor(
    /**
     * Enables a translucent navigation bar at the bottom of the activity
     * while overlaying the WebView above the navigation bar.
     *
     * If disabled, won't override system navigation bar properties, and will place the navigation bar below WebView
     */
    val overlayNavigationBar: Boolean = false,

    /**
     * Display an icon on navigation bar to navigate backward and forward
     */
    val shouldDisplayNavigationIcon: Boolean = true,

    /**
     * Use this option to customize the visibility and behavior of the system UI,
     * which includes the status bar and navigation bar.
     */
    val systemBarConfig: SystemBarConfig = SystemBarConfig(),

    override val zoomByGesture: Boolean = true,

    override val supportCookie: Boolean = true,

    override val autoPlayMedia: Boolean = true,

    /**
     * If enabled, navigation bar will be placed at bottom and navigation buttons will be horizontally laid.
     * Otherwise, the navigation bar will be placed at left side, and navigation buttons will be vertically laid.
     */
    val horizontalNavigationBar: Boolean = true,
) : WebViewParams(zoomByGesture = zoomByGesture, supportCookie = supportCookie, includeStayTime = false, autoPlayMedia = autoPlayMedia) {
    /**
     * Use this option to control how system bars are shown/hidden when:
     *  1. Hide the system bars with either [SystemBarConfig.hideStatusBar] or [SystemBarConfig.hideNavigationBar]
     *  2. Let user interact with the reveal status / navigation bar
     */
    enum class SystemBarBehavior(
        /**
         * value correspond to `WindowInsetsController.BEHAVIOR_`
         */
        @VisibleForTesting
        val value: Int
    ) {
        /**
         * Uses value 2 on Android 12 or above, otherwise 0.
         */
        @RequiresApi(Build.VERSION_CODES.S)
        SHOW_BARS_BY_TOUCH(
            if (BuildEnv.Version.isAndroid12orAbove()) 2 else 0
        ),

        /**
         * If the user swipes anywhere on the screen, the system bars will be shown
         */
        SHOW_BARS_BY_SWIPE(WindowInsetsController.BEHAVIOR_DEFAULT),

        /**
         * If the user swipes anywhere on the screen, the system bars will be shown transiently
         */
        SHOW_TRANSIENT_BARS_BY_SWIPE(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE),
    }

    /**
     * Defines the visibility and behavior of the system bars, which includes the status and navigation bars
     */
    class SystemBarConfig @JvmOverloads constructor(
        /**
         * Hide the system status bar at the top of the screen
         */
        val hideStatusBar: Boolean = false,

        /**
         * Hide the system navigation bar at the bottom of the screen
         */
        val hideNavigationBar: Boolean = false,

        /**
         * How the system bars hidden with [hideStatusBar] or [hideNavigationBar] react to user actions
         */
        val behavior: SystemBarBehavior = SystemBarBehavior.SHOW_TRANSIENT_BARS_BY_SWIPE
    ) : Parcelable {
        /**
         * Nothing written here holds a file descriptor, so no content flags are set.
         */
        override fun describeContents(): Int = 0

        /**
         * Write order must match SystemBarConfig.Creator: hideStatusBar, hideNavigationBar, then
         * the behavior name.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(if (hideStatusBar) 1 else 0)
            dest.writeInt(if (hideNavigationBar) 1 else 0)
            // Stored by enum name, so renaming a constant makes valueOf throw
            // IllegalArgumentException on read. Reordering constants does not change what is
            // stored.
            dest.writeString(behavior.name)
        }

        class Creator : Parcelable.Creator<SystemBarConfig> {
            /**
             * A null behavior string throws NullPointerException through the !! operator.
             */
            override fun createFromParcel(parcel: Parcel) = SystemBarConfig(
                hideStatusBar = parcel.readInt() != 0,
                hideNavigationBar = parcel.readInt() != 0,
                behavior = SystemBarBehavior.valueOf(parcel.readString()!!)
            )

            override fun newArray(size: Int): Array<SystemBarConfig?> = arrayOfNulls(size)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SystemBarConfig> = Creator()
        }
    }

    override fun describeContents(): Int = 0

    /**
     * Order must mirror Creator.createFromParcel exactly. Booleans go out as 1 or 0 and come back
     * as != 0. includeStayTime is not written because the constructor always passes false for it.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (overlayNavigationBar) 1 else 0)
        dest.writeInt(if (shouldDisplayNavigationIcon) 1 else 0)
        // Written inline rather than as a nested Parcelable, so no class name or null marker comes
        // first. The Creator reads it back at this same position with SystemBarConfig.CREATOR.
        systemBarConfig.writeToParcel(dest, flags)
        dest.writeInt(if (zoomByGesture) 1 else 0)
        dest.writeInt(if (supportCookie) 1 else 0)
        dest.writeInt(if (autoPlayMedia) 1 else 0)
        dest.writeInt(if (horizontalNavigationBar) 1 else 0)
    }

    class Creator : Parcelable.Creator<WebViewFullscreenParams> {
        override fun createFromParcel(parcel: Parcel) = WebViewFullscreenParams(
            overlayNavigationBar = parcel.readInt() != 0,
            shouldDisplayNavigationIcon = parcel.readInt() != 0,
            systemBarConfig = SystemBarConfig.CREATOR.createFromParcel(parcel),
            zoomByGesture = parcel.readInt() != 0,
            supportCookie = parcel.readInt() != 0,
            autoPlayMedia = parcel.readInt() != 0,
            horizontalNavigationBar = parcel.readInt() != 0
        )

        override fun newArray(size: Int) = arrayOfNulls<WebViewFullscreenParams?>(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WebViewFullscreenParams> = Creator()

    }

}
