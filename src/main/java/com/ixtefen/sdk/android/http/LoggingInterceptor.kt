/*
 * Logs full request and response bodies through the SDK logger, but only when debug mode is on and
 * the request URL contains none of the filtered substrings; in every other case the request passes
 * through untouched.
 */
package com.ixtefen.sdk.android.http

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.log.Logger
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

internal class LoggingInterceptor(
    private val filterLoggingApis: Set<String>,
) : Interceptor {

    /**
     * Created on first use, so nothing is built while debug mode stays off.
     */
    private val interceptor by lazy {
        HttpLoggingInterceptor { message -> Logger.d("OkHttp:$message", false) }
            .setLevel(HttpLoggingInterceptor.Level.BODY)
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (!MSDK.configs.enableDebug) {
            return chain.proceed(request)
        }
        for (apiKey in filterLoggingApis) {
            if (request.url.toString().contains(apiKey)) {
                return chain.proceed(request)
            }
        }
        return interceptor.intercept(chain)
    }
}
