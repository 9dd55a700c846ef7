/*
 * Helpers that run an action once the consent state matches: at once if it already does, otherwise
 * from a listener that PrivacyPolicyManager.setStatus calls on the main dispatcher.
 */
@file:JvmName("PrivacyPolicyManagerKt")

package com.ixtefen.sdk.android.privacy

fun PrivacyPolicyManager.whenAgreed(action: () -> Unit) {
    if (PrivacyPolicyManager.isAgreed()) {
        action()
    } else {
        PrivacyPolicyManager.addOnConsentListener(object : PrivacyPolicyManager.OnConsentListener {
            override fun onAgreed() {
                // Removing itself before running the action makes this listener fire only once; a
                // rejection leaves it registered, so a later agreement still runs the action.
                PrivacyPolicyManager.removeOnConsentListener(this)
                action()
            }

            override fun onRejected() {
                // no-op
            }
        })
    }
}

fun PrivacyPolicyManager.whenRejected(action: () -> Unit) {
    // Any status that isAgreed does not accept, including UNKNOWN and PENDING, runs the action at
    // once.
    if (!PrivacyPolicyManager.isAgreed()) {
        action()
    } else {
        PrivacyPolicyManager.addOnConsentListener(object : PrivacyPolicyManager.OnConsentListener {
            override fun onRejected() {
                PrivacyPolicyManager.removeOnConsentListener(this)
                action()
            }

            override fun onAgreed() {
                // no-op
            }
        })
    }
}
