/*
 * Session states: LoginSession sets TOKEN_AVAILABLE for a valid token and CLOSED on invalid().
 */
package com.ixtefen.sdk.android.login.model

enum class LoginSessionStatus {
    CREATED,
    OPENING,
    TOKEN_AVAILABLE,
    INSPECTION_WITH_ERROR,
    CLOSED_WITH_ERROR,
    CLOSED,
}
