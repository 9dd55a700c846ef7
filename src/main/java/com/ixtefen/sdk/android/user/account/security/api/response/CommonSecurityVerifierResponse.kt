/*
 * Gson-mapped base response that reads a legacy numeric code from the "result" field next to the
 * inherited error string. It reports success only when that code equals
 * LegacyResponseCode.SUCCESS.
 */
package com.ixtefen.sdk.android.user.account.security.api.response

import com.ixtefen.sdk.android.login.model.HandleErrorResponse
import com.ixtefen.sdk.android.model.LegacyResponseCode
import com.google.gson.annotations.SerializedName

open class CommonSecurityVerifierResponse : HandleErrorResponse() {
    /**
     * Starts at LegacyResponseCode.DEFAULT, and the "result" field sets it when present.
     */
    @SerializedName("result")
    @LegacyResponseCode
    val code: Int = LegacyResponseCode.DEFAULT

    fun isSuccessResponse(): Boolean {
        return code == LegacyResponseCode.SUCCESS
    }

    fun buildFailureMessage(): String {
        return "code: ${code}, error: $error"
    }

    /**
     * The log text is the same failure string whether the response succeeded or failed.
     */
    override fun toString(): String = buildFailureMessage()
}
