package com.ixtefen.sdk.android.user.account.security.model

/**
 * What proves the user's identity: an OTP sent to a bound recipient, or the secondary password.
 */
sealed class Credential {

    /**
     * The server's name of this kind of credential.
     */
    abstract val type: String

    /**
     * The credential text itself.
     */
    abstract val value: String

    class OTP internal constructor(val otp: String) : Credential() {
        override val type = "otp"
        override val value get() = otp
    }

    class Password internal constructor(val password: String) : Credential() {
        override val type = "password"
        override val value get() = password
    }

    companion object {
        @JvmStatic
        fun otp(otp: String): OTP = OTP(otp)

        @JvmStatic
        fun password(password: String): Password = Password(password)
    }
}
