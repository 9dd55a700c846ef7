/*
 * Adds an Authorization header of the form "Signature <value>" to each request, where the injected
 * SignatureProvider computes the value from the outgoing request.
 */
package com.ixtefen.sdk.android.http

import com.ixtefen.sdk.android.exts.safeHeader
import okhttp3.Interceptor
import okhttp3.Response

internal class AuthorizationInterceptor(private val signatureProvider: SignatureProvider) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Any exception from the provider is swallowed and the header goes out as "Signature "
        // with an empty value, so the request is still sent.
        val signature = try {
            signatureProvider.getSignature(request)
        } catch (e: Exception) {
            ""
        }
        val requestBuilder = request.newBuilder()
        requestBuilder.safeHeader("Authorization", "Signature $signature")
        return chain.proceed(requestBuilder.build())
    }
}
