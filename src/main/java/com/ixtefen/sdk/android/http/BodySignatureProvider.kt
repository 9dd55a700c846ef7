/*
 * Signs a request by its body: hmacSha256Digest gets MetaDataProvider.appKey as the key and the
 * output of bodyToString as the message.
 */
package com.ixtefen.sdk.android.http

import com.ixtefen.sdk.android.exts.bodyToString
import com.ixtefen.sdk.android.utils.MetaDataProvider
import com.ixtefen.sdk.android.utils.SecurityUtils
import okhttp3.Request

class BodySignatureProvider : SignatureProvider {

    override fun getSignature(request: Request): String {
        return SecurityUtils.hmacSha256Digest(MetaDataProvider.appKey, request.bodyToString())
    }
}
