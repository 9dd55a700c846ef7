// Stand-in for the VK SDK (com.vk.api.sdk.exceptions.VKAuthException): a login that ended without
// a token; with neither a web view error nor an authorization error, the user cancelled.
package com.vk.api.sdk.exceptions

class VKAuthException(
    val webViewError: Int = 0,
    val authError: String? = null
) : Exception("VKAuthException(webViewError=$webViewError, authError=$authError)") {
    val isCanceled: Boolean
        get() = webViewError == 0 && authError.isNullOrEmpty()
}
