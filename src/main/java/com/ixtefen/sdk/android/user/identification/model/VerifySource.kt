/*
 * Defines integer codes zero through three for how a user was verified, with an IntDef annotation
 * that lets lint flag other values. UserVerificationInfo.verifySource uses it, and the response
 * field defaults to NONE (0).
 */
package com.ixtefen.sdk.android.user.identification.model

import androidx.annotation.IntDef

@IntDef(
    VerifySource.NONE,
    VerifySource.SELF_DECLARE,
    VerifySource.CPF,
    VerifySource.THIRD_PARTY,
)
@Retention(AnnotationRetention.SOURCE)
@Target(
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY,
    AnnotationTarget.VALUE_PARAMETER,
    AnnotationTarget.LOCAL_VARIABLE
)
annotation class VerifySource {
    companion object {
        const val NONE = 0
        const val SELF_DECLARE = 1
        const val CPF = 2
        const val THIRD_PARTY = 3
    }
}
