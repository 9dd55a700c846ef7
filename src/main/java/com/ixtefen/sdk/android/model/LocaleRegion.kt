package com.ixtefen.sdk.android.model

import com.ixtefen.sdk.android.utils.LocaleUtils

/**
 * Collection of common locale region code constants.
 */
object LocaleRegion {
    /**
     * Brazil
     */
    const val BR = "br"

    /**
     * China
     */
    const val CN = "cn"

    /**
     * Korea
     */
    const val KR = "kr"

    /**
     * United States
     */
    const val US = "us"

    /**
     * Viet Nam
     */
    const val VN = "vn"

    /**
     * Check if [region] is one of the given [regions], ignoring case.
     */
    fun isRegion(region: String, vararg regions: String) = regions.any { it.equals(region, true) }

    /**
     * Return [region], or the country code from [LocaleUtils] if it is empty.
     */
    fun normalizedRegion(region: String): String {
        // Only an empty code falls back to the locale's country, which may differ in case from
        // these constants. Compare with isRegion, which ignores case.
        if (region.isEmpty()) return LocaleUtils.getLocale().country
        // A non-empty code is returned untouched, with no trimming or case change.
        return region
    }
}
