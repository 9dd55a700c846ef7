/*
 * Gson adapter for the token error reason field: it reads and writes a plain JSON string and, as a
 * side effect of parsing, clears the login session when the value is one of the two invalid-token
 * codes.
 */
package com.ixtefen.sdk.android.login.api

import com.ixtefen.sdk.android.login.AccountManagerInternal
import com.google.gson.TypeAdapter
import com.google.gson.internal.bind.TypeAdapters
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

internal class TokenErrorTypeAdapter : TypeAdapter<String>() {

    /**
     * Delegates to Gson's built-in string adapter, fetched on each access.
     */
    private val adapter: TypeAdapter<String>
        get() = TypeAdapters.STRING

    override fun write(out: JsonWriter, value: String?) {
        adapter.write(out, value)
    }

    override fun read(reader: JsonReader): String? {
        val value = adapter.read(reader)
        // The session is cleared while the JSON is still being parsed, before any caller sees the
        // response. Other codes, such as a user ban, pass through without side effects.
        if (value == TokenErrorReason.ERROR_TOKEN || value == TokenErrorReason.ERROR_TOKEN_SESSION) {
            // An invalid token ends the current login session
            AccountManagerInternal.clearLoginSession()
        }
        return value
    }
}
