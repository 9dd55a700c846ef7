/*
 * Single-method interface creating a WebAuthConfig from login parameters.
 */
package com.ixtefen.sdk.android.login.web.model

import com.ixtefen.sdk.android.login.model.LoginParams

internal fun interface WebAuthConfigProvider {

    fun createWebAuthConfig(loginParams: LoginParams): WebAuthConfig
}
