package com.ixtefen.sdk.android.user.account.security.model

/**
 * Where an OTP goes: an e-mail address, a mobile number by SMS, or a mobile number by WhatsApp.
 */
sealed class OTPRecipient(val value: String) {

    /**
     * The recipient type the server knows.
     */
    abstract val type: String

    class Email internal constructor(email: String) : OTPRecipient(email) {
        override val type = "email"
    }

    class Mobile internal constructor(mobile: String) : OTPRecipient(mobile) {
        override val type = "mobile"
    }

    class WhatsApp internal constructor(number: String) : OTPRecipient(number) {
        override val type = "whatsapp"
    }

    override fun equals(other: Any?): Boolean {
        return other is OTPRecipient && other.type == type && other.value == value
    }

    override fun hashCode(): Int = 31 * type.hashCode() + value.hashCode()

    companion object {
        @JvmStatic
        fun email(email: String): OTPRecipient = Email(email)

        @JvmStatic
        fun mobile(mobile: String): OTPRecipient = Mobile(mobile)

        @JvmStatic
        fun whatsapp(number: String): OTPRecipient = WhatsApp(number)
    }
}
