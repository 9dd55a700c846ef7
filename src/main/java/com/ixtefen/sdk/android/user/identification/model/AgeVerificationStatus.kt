/*
 * Defines the allowed integer codes for an age verification status, zero through five, and an
 * IntDef annotation that lets Android lint flag other Int values wherever it is applied. With
 * SOURCE retention the check happens only at compile time, so nothing validates these values at
 * runtime.
 */
package com.ixtefen.sdk.android.user.identification.model

import androidx.annotation.IntDef

@IntDef(
    AgeVerificationStatus.VERIFIED,
    AgeVerificationStatus.SUPERVISED,
    AgeVerificationStatus.SUPERVISED_APPROVAL_PENDING,
    AgeVerificationStatus.SUPERVISED_APPROVAL_DENIED,
    AgeVerificationStatus.UNKNOWN,
    AgeVerificationStatus.DECLARED
)
@Retention(AnnotationRetention.SOURCE)
@Target(
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY,
    AnnotationTarget.VALUE_PARAMETER,
    AnnotationTarget.LOCAL_VARIABLE
)
annotation class AgeVerificationStatus {
    companion object {
        const val VERIFIED = 0
        const val SUPERVISED = 1
        const val SUPERVISED_APPROVAL_PENDING = 2
        const val SUPERVISED_APPROVAL_DENIED = 3
        const val UNKNOWN = 4
        const val DECLARED = 5
    }
}
