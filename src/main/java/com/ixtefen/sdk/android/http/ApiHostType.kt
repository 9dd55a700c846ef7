package com.ixtefen.sdk.android.http

/**
 * The backends the SDK talks to; each has one ApiHost in ApiHostManager.
 */
enum class ApiHostType {
    COMMON, OAUTH, MSHOP, PUSH, GOP_LOGGING
}
