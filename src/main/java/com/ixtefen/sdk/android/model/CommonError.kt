package com.ixtefen.sdk.android.model

/**
 * A class provides all the default [MSDKError] types
 */
object CommonError {
    @JvmField
    val UNKNOWN_ERROR = MSDKError(-1, "Unknown error occurred")

    /**
     * The application is not installed
     */
    @JvmField
    val APP_NOT_INSTALLED = MSDKError(1000, "The application is not installed")

    /**
     * Unsupported operation
     */
    @JvmField
    val UNSUPPORTED_OPERATION = MSDKError(1001, "Unsupported operation")

    /**
     * The user canceled the request
     */
    @JvmField
    val USER_CANCELLED = MSDKError(1002, "The user canceled the request")

    /**
     * The user denied the request
     */
    @JvmField
    val USER_DENIED_REQUEST = MSDKError(1003, "The user denied the request")

    /**
     * Network error
     */
    @JvmField
    val NETWORK_EXCEPTION = MSDKError(1004, "Network error")

    /**
     * Server error
     */
    @JvmField
    val SERVER_ERROR = MSDKError(1005, "Server error")

    /**
     * The parameter is invalid
     */
    @JvmField
    val INVALID_PARAMETERS = MSDKError(1006, "The parameter is invalid")

    /**
     * MD5 encrypt error
     */
    @JvmField
    val MD5_ERROR = MSDKError(1007, "MD5 encrypt error")

    /**
     * The file is not found
     */
    @JvmField
    val FILE_NOT_FOUND = MSDKError(1008, "The file is not found")

    /**
     * Javascript execution error
     */
    @JvmField
    val JAVASCRIPT_ERROR = MSDKError(1009, "Javascript execution error")

    /**
     * Codes run consecutively from 1000, so a new error should take the next unused number to
     * avoid reusing a code.
     */
    @JvmField
    val REQUEST_EXCEEDS_LIMIT = MSDKError(1010, "Request exceeds limit")

    /**
     * Returned when the caller is not authorized to make the request.
     */
    @JvmField
    val NO_AUTH_TO_REQUEST = MSDKError(1011, "Not authorized to request")

    /**
     * Returned when a signature does not validate.
     */
    @JvmField
    val INVALID_SIGNATURE = MSDKError(1012, "Invalid signature")
}
