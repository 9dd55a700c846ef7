package com.ixtefen.sdk.android.logging.gop.model

/**
 * Whether the server wants this client's logs, and why.
 */
data class GopLoggingConfig(val enable: Boolean, val reason: String?)
