package com.ixtefen.sdk.android.login.web.model

import androidx.annotation.StringDef

/**
 * Source-only StringDef: lint limits annotated strings to these redirect parameter keys, and
 * nothing is kept at runtime.
 */
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.LOCAL_VARIABLE)
@StringDef(*[
    WebAuthRedirectParamKey.CODE,
    WebAuthRedirectParamKey.ACCESS_TOKEN,
])
internal annotation class WebAuthRedirectParamKey {

    companion object {
        /**
         * Indicates the authorization code produced for this request.
         */
        const val CODE = "code"

        /**
         * Indicates the access token produced for this request.
         * */
        const val ACCESS_TOKEN = "access_token"
    }
}
