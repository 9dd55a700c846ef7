/*
 * Builds the web login URL from a stored parameter map and checks whether a URL reached in the web
 * page is the configured redirect. buildAuthUrl concatenates baseUrl with the encoded parameters,
 * adding scenario, grant, redirect and response-type entries on top of params. The object is
 * parcelled field by field, with the map written as a count followed by key/value pairs. The
 * Creator must read these back in exactly that order.
 */
package com.ixtefen.sdk.android.login.web.model

import android.os.Parcel
import android.os.Parcelable
import com.ixtefen.sdk.android.exts.asMutableMap
import com.ixtefen.sdk.android.exts.toUrlParams
import com.ixtefen.sdk.android.login.api.LoginScenario
import com.ixtefen.sdk.android.login.model.LoginParams

/**
 * Configuration for Web authentication containing the authentication base url,
 * redirect URL, and various query parameters of the request.
 *
 * @property baseUrl The url that will be used to request web authentication.
 * @property redirectUri The web will redirect to this URI with the response
 * in the supplied query parameters map.
 * @property params The query parameters included in the authentication request.
 */
class WebAuthConfig(
    private val baseUrl: String,
    private val redirectUri: String,
    private val params: Map<String, String>,
) : Parcelable {

    private fun buildUrlParams(loginParams: LoginParams): String {
        // Entries set below replace any same-named keys already present in params.
        val map = params.asMutableMap()
        val scenario = LoginScenario.from(loginParams)
        // Only the NORMAL scenario gets create_grant=true; every other scenario gets
        // create_grant=false plus grant=true.
        if (scenario == LoginScenario.NORMAL) {
            map[WEB_CREATE_GRANT] = "true"
        } else {
            map[WEB_CREATE_GRANT] = "false"
            map[WEB_GRANT] = "true"
        }
        map[WEB_LOGIN_SCENARIO] = scenario.value
        map[WEB_REDIRECT_URI] = redirectUri

        map[WEB_RESPONSE_TYPE] = WebAuthResponseType.CODE
        return map.toUrlParams()
    }

    fun buildAuthUrl(loginParams: LoginParams): String =
        baseUrl + buildUrlParams(loginParams)

    fun isValidRedirectUri(url: String): Boolean {
        if (redirectUri.isEmpty() || !url.startsWith(redirectUri, ignoreCase = true)) {
            return false
        }
        if (url.length == redirectUri.length || redirectUri.endsWith('/')) {
            return true
        }
        val next = url[redirectUri.length]
        return next == '?' || next == '#' || next == '/'
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(baseUrl)
        dest.writeString(redirectUri)
        // The count goes first so createFromParcel knows how many key/value pairs follow.
        dest.writeInt(params.size)
        params.forEach { entry ->
            dest.writeString(entry.key)
            dest.writeString(entry.value)
        }
    }

    class Creator : Parcelable.Creator<WebAuthConfig> {
        override fun createFromParcel(parcel: Parcel): WebAuthConfig {
            val baseUrl = parcel.readString()
            val redirectUri = parcel.readString()
            val paramsSize = parcel.readInt()
            val params = LinkedHashMap<String?, String?>(paramsSize)
            repeat(paramsSize) {
                // Kotlin evaluates the index before the assigned value, so the key is read before
                // its value, matching the write order.
                params[parcel.readString()] = parcel.readString()
            }
            @Suppress("UNCHECKED_CAST")
            return WebAuthConfig(baseUrl!!, redirectUri!!, params as Map<String, String>)
        }

        override fun newArray(size: Int): Array<WebAuthConfig?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WebAuthConfig> = Creator()
    }
}


/**
 * These keys are set by buildUrlParams and take precedence over the same keys in params.
 */
private const val WEB_CREATE_GRANT = "create_grant"
private const val WEB_GRANT = "grant"
private const val WEB_LOGIN_SCENARIO = "login_scenario"
private const val WEB_REDIRECT_URI = "redirect_uri"
private const val WEB_RESPONSE_TYPE = "response_type"
