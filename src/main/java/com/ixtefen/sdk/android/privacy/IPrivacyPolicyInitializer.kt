package com.ixtefen.sdk.android.privacy

/**
 * Interface for all SDK modules that use [PrivacyPolicyManager] to mark itself as requiring user consent agreement.
 */
interface IPrivacyPolicyInitializer
