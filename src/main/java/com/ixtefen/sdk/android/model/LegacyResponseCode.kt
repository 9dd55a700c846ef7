/*
 * Runtime-retained annotation whose companion holds integer result codes; DEFAULT is the code a
 * DataResponse keeps when the parsed answer carries none.
 */
package com.ixtefen.sdk.android.model

import kotlin.annotation.AnnotationRetention

@Retention(AnnotationRetention.RUNTIME)
internal annotation class LegacyResponseCode {
    companion object {
        // Default
        const val DEFAULT = -1000

        const val SUCCESS = 0
        const val UNKNOWN = 1

        // Social sdk error always > 1000
        const val ERROR_TOKEN = 1002
        const val ERROR_SCOPE = 1003
        const val ERROR_NO_AUTH = 1004
        /**
         * Declared after 1004, so these constants are not listed in numeric order.
         */
        const val ERROR_PARAMS = 1001

        const val ERROR_INVALID_SIGNATURE = 1005
        const val ERROR_PLATFORM = 1101
    }
}
