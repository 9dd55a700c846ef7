/*
 * Carries an integer error code and message as an Exception; the message falls back to the cause's
 * localized text, and equality and hashing use only the code.
 */
package com.ixtefen.sdk.android.model

import androidx.core.util.ObjectsCompat

data class MSDKError(
    val code: Int,
    internal val errorMessage: String,
    internal val errorCause: Throwable = Throwable(""),
) : Exception(
    errorMessage, errorCause.ensureMessageIsNotNull()
) {
    override val message: String
        get() {
            return errorMessage.ifEmpty { errorCause.localizedMessage ?: "" }
        }

    override fun getLocalizedMessage(): String =
        "[${code}] ${errorMessage}, ${errorCause.localizedMessage}"

    override val cause: Throwable
        get() = errorCause

    override fun equals(other: Any?): Boolean {
        return when (val otherError = other as? MSDKError) {
            null -> false
            else -> code == otherError.code
        }
    }

    override fun hashCode(): Int {
        return ObjectsCompat.hash(code)
    }
}

/**
 * A cause whose message is null is replaced, for the superclass only, by an empty-message
 * Throwable holding that cause's own cause.
 */
private fun Throwable.ensureMessageIsNotNull(): Throwable {
    if (this.message == null) return Throwable("", this.cause)
    return this
}
