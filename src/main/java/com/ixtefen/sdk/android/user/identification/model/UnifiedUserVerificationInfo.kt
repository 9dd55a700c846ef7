/*
 * Pairs an optional user verification info with a required age range result.
 */
package com.ixtefen.sdk.android.user.identification.model

class UnifiedUserVerificationInfo(
    val userVerificationInfo: UserVerificationInfo? = null,
    val thirdPartyAgeGroup: AgeRangeResult
)
