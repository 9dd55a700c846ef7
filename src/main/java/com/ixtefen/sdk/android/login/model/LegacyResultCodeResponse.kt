package com.ixtefen.sdk.android.login.model

/**
 * A response of the legacy APIs, which answer with a result code and an error string.
 */
interface LegacyResultCodeResponse {
    val error: String?
}
