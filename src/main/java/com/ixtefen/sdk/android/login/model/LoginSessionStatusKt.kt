/*
 * A login counts as successful only when the session status is TOKEN_AVAILABLE.
 */
package com.ixtefen.sdk.android.login.model

internal fun LoginSessionStatus.isLoginSuccess() = this == LoginSessionStatus.TOKEN_AVAILABLE
