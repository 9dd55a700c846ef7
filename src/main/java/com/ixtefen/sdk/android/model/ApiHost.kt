package com.ixtefen.sdk.android.model

import android.webkit.URLUtil
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.MSDK.Environment
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * A container class that provides the domains for test, development and production
 * environments.
 *
 * @param testHost The host for test environment.
 * @param devHost The host for development environment.
 * @param productionHost The [ApiProductionHost] for production environment.
 * @param overrideHost optional override host to be used. When not empty, this host takes
 * precedence over all other hosts.
 *
 */
open class ApiHost(
    val testHost: String = "",
    val devHost: String = testHost,
    val productionHost: ApiProductionHost,
    val overrideHost: () -> String = { "" }
) {
    /**
     * Returns the base URL for the current Environment, or an empty string if it is not a valid host.
     */
    fun baseUrl(): String {
        // A non-empty override wins over every environment. It is a lambda, so it is read again on
        // each call.
        val domain = overrideHost().ifEmpty {
            when (MSDK.configs.environment) {
                Environment.DEV -> devHost
                Environment.TEST -> testHost
                Environment.PRODUCTION -> productionHost.domain()
            }
        }
        val url = if (!URLUtil.isNetworkUrl(domain)) "https://$domain" else domain
        // Anything the regex rejects gives an empty string, not an exception.
        return url.takeIf { VALID_HOST_REGEX.matches(url) } ?: ""
    }

    override fun toString(): String {
        return """
            Test domain: $testHost
            Dev domain: $devHost
            Production domain: ${productionHost.host}
        """.trimIndent()
    }

    companion object {
        /**
         * Needs a scheme, a dotted host ending in a 2–6 letter label, and at most a trailing
         * slash. Ports, paths and queries fail.
         */
        private val VALID_HOST_REGEX = Regex("^(https?://)([\\w.-]+)\\.([a-z]{2,6})(/?)$", RegexOption.IGNORE_CASE)
    }
}
