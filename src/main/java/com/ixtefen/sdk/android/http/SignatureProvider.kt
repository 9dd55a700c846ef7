package com.ixtefen.sdk.android.http

import okhttp3.Request

/**
 * Computes the signature that AuthorizationInterceptor sends with [request]. May throw; the
 * request then goes out with an empty signature.
 */
fun interface SignatureProvider {
    fun getSignature(request: Request): String
}
