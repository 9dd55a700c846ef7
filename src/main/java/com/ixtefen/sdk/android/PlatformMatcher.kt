package com.ixtefen.sdk.android

/**
 * Tells whether something serves a platform type (see PlatformType).
 */
interface PlatformMatcher {
    fun match(platformType: Int): Boolean
}
