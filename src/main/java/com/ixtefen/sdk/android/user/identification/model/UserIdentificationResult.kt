/*
 * Holds a form result and unified verification info, both optional and defaulting to null.
 */
package com.ixtefen.sdk.android.user.identification.model

class UserIdentificationResult(
    val formResult: RegistrationFormResult? = null,
    val verificationInfo: UnifiedUserVerificationInfo? = null,
)
