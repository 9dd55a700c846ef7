/*
 * Holds an age verification status with optional lower and upper age bounds.
 */
package com.ixtefen.sdk.android.user.identification.model

class AgeRangeResult(
    @AgeVerificationStatus val verificationStatus: Int,
    val ageLower: Int?,
    val ageUpper: Int?
)
