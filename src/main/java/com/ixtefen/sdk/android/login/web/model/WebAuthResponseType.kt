package com.ixtefen.sdk.android.login.web.model

import androidx.annotation.StringDef

/**
 * Source-only StringDef limiting response_type to CODE or TOKEN; WebAuthConfig.buildUrlParams
 * always sends CODE.
 */
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.LOCAL_VARIABLE)
@StringDef(*[
    WebAuthResponseType.CODE,
    WebAuthResponseType.TOKEN,
])
internal annotation class WebAuthResponseType {

    companion object {
        /**
         * Indicates that the response should include an authorization code for this authentication.
         */
        const val CODE = "code"

        /**
         * Indicates that the response should include an access token for this authentication.
         */
        const val TOKEN = "token"
    }
}
