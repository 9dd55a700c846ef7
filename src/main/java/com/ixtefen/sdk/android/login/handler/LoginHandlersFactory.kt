/*
 * Builds login handlers by asking the LoginComponent instances that PlatformComponentManager
 * returns. Single-platform getters filter components by platform type and return the first
 * non-null handler a component builds, or null when none builds one. The plural getters go through
 * every component's supportPlatformTypes and gather each non-null handler into a lazy Sequence.
 */
package com.ixtefen.sdk.android.login.handler

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import com.ixtefen.sdk.android.component.PlatformComponentManager
import com.ixtefen.sdk.android.login.LoginComponent

object LoginHandlersFactory {

    fun getAuthHandler(
        activity: Activity,
        activityResultCaller: ActivityResultCaller,
        platformType: Int
    ): LoginAuthHandler? {
        // Component order decides the winner: if the first matching component returns null and the
        // second returns a handler, the second's handler is used.
        return PlatformComponentManager.getComponents(
            platformType = platformType, componentClass = LoginComponent::class
        ).firstNotNullOfOrNull { component ->
            component.buildAuthHandler(
                platformType = platformType,
                activity = activity,
                activityResultCaller = activityResultCaller
            )
        }
    }

    fun getUnAuthHandler(
        activity: Activity,
        platformType: Int
    ): LoginUnAuthHandler? {
        return PlatformComponentManager.getComponents(
            platformType = platformType, componentClass = LoginComponent::class
        ).firstNotNullOfOrNull { component ->
            component.buildUnAuthHandler(
                platformType = platformType, activity = activity,
            )
        }
    }

    fun getUnAuthHandlers(
        activity: Activity,
    ): Sequence<LoginUnAuthHandler> {
        // Handlers are built only as the caller iterates. For example, a component supporting
        // types 1 and 2 that builds nothing for 2 adds one handler.
        return PlatformComponentManager.getComponents(
            componentClass = LoginComponent::class
        ).flatMap { component ->
            component.supportPlatformTypes.asSequence().mapNotNull { platformType ->
                component.buildUnAuthHandler(
                    platformType = platformType, activity = activity
                )
            }
        }
    }

    /**
     * Same first-match rule as getAuthHandler; null means no component builds a refresher for this
     * type.
     */
    fun getTokenRefresher(
        activity: Activity,
        platformType: Int
    ): LoginTokenRefresher? {
        return PlatformComponentManager.getComponents(
            platformType = platformType, componentClass = LoginComponent::class
        ).firstNotNullOfOrNull { component ->
            component.buildTokenRefresher(
                platformType = platformType, activity = activity,
            )
        }
    }

    fun getTokenOwner(
        activity: Activity,
        platformType: Int
    ): LoginTokenOwner? {
        return PlatformComponentManager.getComponents(
            platformType = platformType, componentClass = LoginComponent::class
        ).firstNotNullOfOrNull { component ->
            component.buildTokenOwner(
                platformType = platformType, activity = activity,
            )
        }
    }

    /**
     * Same per-type expansion as getUnAuthHandlers, also passing the ActivityResultCaller to each
     * builder.
     */
    fun getSecondaryLoginAuthHandlers(
        activity: Activity,
        activityResultCaller: ActivityResultCaller,
    ): Sequence<SecondaryLoginAuthHandler> {
        return PlatformComponentManager.getComponents(
            componentClass = LoginComponent::class
        ).flatMap { component ->
            component.supportPlatformTypes.asSequence().mapNotNull { platformType ->
                component.buildSecondaryLoginAuthHandler(
                    platformType = platformType,
                    activity = activity,
                    activityResultCaller = activityResultCaller,
                )
            }
        }
    }


}
