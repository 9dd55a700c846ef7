package com.ixtefen.sdk.android.login.model

/**
 * One login attempt and the token it holds.
 */
class LoginSession(token: AuthToken?) {

    var status: LoginSessionStatus =
        if (token?.isValid() == true) LoginSessionStatus.TOKEN_AVAILABLE else LoginSessionStatus.CREATED

    /**
     * Setting a valid token makes the session TOKEN_AVAILABLE.
     */
    var token: AuthToken? = token
        set(value) {
            field = value
            if (value?.isValid() == true) {
                status = LoginSessionStatus.TOKEN_AVAILABLE
            }
        }

    fun invalid() {
        token = null
        status = LoginSessionStatus.CLOSED
    }

    fun matchToken(platformType: Int): Boolean = token?.loginPlatform == platformType
}
