package com.ixtefen.sdk.android.user.identification.model

import androidx.annotation.StringDef

/**
 * Possible values for verification status of a user.
 */
@StringDef(
    VerificationStatus.UNVERIFIED,
    VerificationStatus.VERIFYING,
    VerificationStatus.VERIFIED_SUCCESS,
    VerificationStatus.VERIFIED_FAILED,
)
/**
 * SOURCE retention makes this a lint check only. Strings outside these four still compile and pass
 * at runtime.
 */
@Retention(AnnotationRetention.SOURCE)
@Target(
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY,
    AnnotationTarget.VALUE_PARAMETER,
    AnnotationTarget.LOCAL_VARIABLE
)
annotation class VerificationStatus {
    /**
     * Comparison is by exact string, so any change in case or spelling breaks matches.
     */
    companion object {
        /**
         * User is not verified.
         */
        const val UNVERIFIED = "UNVERIFIED"

        /**
         * Identification is pending.
         */
        const val VERIFYING = "VERIFYING"

        /**
         * User has been successfully verified.
         */
        const val VERIFIED_SUCCESS = "VERIFIED_SUCCESS"

        /**
         * Verification has failed.
         */
        const val VERIFIED_FAILED = "VERIFIED_FAILED"
    }
}
