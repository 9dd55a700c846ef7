/*
 * Guest credentials that are valid only when uid parses as an unsigned long and password is
 * non-empty.
 */
package com.ixtefen.sdk.android.login.model

class GuestAccount(val uid: String, val password: String) {
    val isValid: Boolean
        get() = uid.isNotEmpty() && uid.toULongOrNull() != null && password.isNotEmpty()
}
