/*
 * Public verification view: a status string, an age group string and a verification source code.
 */
package com.ixtefen.sdk.android.user.identification.model

class UserVerificationInfo(
    @VerificationStatus val verificationStatus: String,
    val ageGroup: String,
    @VerifySource val verifySource: Int
)
