package com.ixtefen.sdk.android.component

import android.content.Context
import com.ixtefen.sdk.android.PlatformMatcher

interface PlatformComponent : PlatformMatcher {

    /**
     * Initialize the platform; guaranteed to be called upon acquisition of the Component
     */
    fun initializePlatform(context: Context) {

    }
}
