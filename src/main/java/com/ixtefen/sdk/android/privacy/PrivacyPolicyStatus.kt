package com.ixtefen.sdk.android.privacy

import androidx.annotation.IntDef

/**
 * Annotation to indicate the different statuses of the privacy policy agreement.
 */
@IntDef(
    PrivacyPolicyStatus.AGREED,
    PrivacyPolicyStatus.REJECTED,

    PrivacyPolicyStatus.UNKNOWN,
    PrivacyPolicyStatus.PENDING
)
/**
 * SOURCE retention means only lint checks the value; at runtime any Int is accepted.
 */
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.LOCAL_VARIABLE)
@Retention(AnnotationRetention.SOURCE)
annotation class PrivacyPolicyStatus {
    companion object {
        /**
         * The user agrees to the privacy policy
         */
        const val AGREED = 1

        /**
         * The user disagrees with the privacy policy
         */
        const val REJECTED = 2

        /**
         * The user agreement status is either unknown or pending
         */
        const val UNKNOWN = 0
        /**
         * isAgreed treats PENDING like UNKNOWN and REJECTED, because only AGREED counts.
         */
        const val PENDING = 3
    }
}
