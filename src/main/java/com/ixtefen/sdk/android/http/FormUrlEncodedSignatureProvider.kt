/*
 * Signs a request by its parameters rather than its raw body: hmacSha256Digest gets
 * MetaDataProvider.appKey as the key and the output of parametersToSortedString as the message.
 */
package com.ixtefen.sdk.android.http

import com.ixtefen.sdk.android.exts.parametersToSortedString
import com.ixtefen.sdk.android.utils.MetaDataProvider
import com.ixtefen.sdk.android.utils.SecurityUtils
import okhttp3.Request

class FormUrlEncodedSignatureProvider : SignatureProvider {

    override fun getSignature(request: Request): String {
        return SecurityUtils.hmacSha256Digest(
            MetaDataProvider.appKey,
            request.parametersToSortedString()
        )
    }
}
