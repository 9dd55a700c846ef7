package com.ixtefen.sdk.android.model

import com.ixtefen.sdk.android.MSDK

data class LogMessage(
    private val rawMessage: String,
    val severity: Severity = Severity.INFO,
    val lineNumber: Int = -1,
    val sourceId: String = ""
) {
    enum class Severity(val value: String) {
        INFO("INFO"),
        DEBUG("DEBUG"),
        ERROR("ERROR"),
        WARNING("WARNING")
    }

    /**
     * The message text; when sensitive logging is hidden, values of sensitive keys and
     * 64-character hex strings are masked.
     */
    val message: String
        get() = if (MSDK.configs.hideSensitiveLog) {
            // Sensitive key values are masked first, then any standalone 64-char hex run. The
            // config is read on every access, so changing it affects existing messages.
            KV_TOKEN_REGEX.replace(rawMessage) { m ->
                val key = m.groupValues[1]
                "$key=******"
            }.replace(HEX64_REGEX, "******")
        } else {
            rawMessage
        }

    companion object {
        /**
         * Keys whose *value* should be redacted; the key itself is captured in group 1 and kept.
         */
        private val KV_TOKEN_REGEX = Regex(
            "(?i)(token|client_secret|app_key|access_token|code|token_session)=" +
                    "(?:\"[^\"]*\"|'[^']*'|" +
                    "[^\\s&\"',.)\\]}]+(?:\\.[^\\s&\"',.)\\]}]+)*)" +
                    "(?=\\s|&|[,.)\\]}'\"]|$)"
        )

        /**
         * Lookarounds require an exact 64-char run, so a 65-char hex run is left unmasked rather
         * than partly masked.
         */
        private val HEX64_REGEX = Regex("(?<![0-9a-fA-F])[0-9a-fA-F]{64}(?![0-9a-fA-F])")
    }
}
