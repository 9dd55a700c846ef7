package com.ixtefen.sdk.android.model

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget

/**
 * SOURCE retention strips this from compiled code, so nothing checks at runtime that an annotated
 * Int is one of these values.
 */
@Retention(AnnotationRetention.SOURCE)
@Target(
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY,
    AnnotationTarget.VALUE_PARAMETER,
    AnnotationTarget.LOCAL_VARIABLE
)
annotation class ChannelSource {

    /**
     * Store variants sit in the 2000 range and CN distributions in 3000. Values must stay distinct
     * for an Int to name one source.
     */
    companion object {
        /**
         * Apple platform.
         */
        const val APPLE = 1

        /**
         * Google platform.
         */
        const val GOOGLE = 2

        /**
         * Samsung platform.
         */
        const val SAMSUNG = 2001

        /**
         * Huawei platform.
         */
        const val HUAWEI = 2002

        /**
         * Android distribution for CN market
         */
        const val CN_ANDROID = 3001

        /**
         * Huawei AppGallery
         */
        const val CN_HUAWEI = 3003

        /**
         * TapTap distribution for CN market
         */
        const val CN_TAPTAP = 3101

        /**
         * HYKB distribution for CN market
         */
        const val CN_HYKB = 3103
    }
}
