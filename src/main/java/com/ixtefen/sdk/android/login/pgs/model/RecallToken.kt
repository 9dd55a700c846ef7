/*
 * Public read-only copy of a recall token, built only internally from a RecallTokenResponse; the
 * private constructor's defaults are zeros and empty strings.
 */
package com.ixtefen.sdk.android.login.pgs.model

import com.ixtefen.sdk.android.login.pgs.api.response.RecallTokenResponse

public class RecallToken private constructor(
        public val platform: Int = 0,
        public val accessToken: String = "",
        public val createTime: Long = 0,
        public val expiryTime: Long = 0,
        public val uid: String = "",
        public val openId: String = "",
        public val primaryPlatform: Int = 0,
        public val loginPlatform: Int = 0
) {
    /**
     * Names differ from the response: createTime takes createTimestamp and expiryTime takes
     * expiryTimeInSeconds, copied without conversion.
     */
    internal constructor(response: RecallTokenResponse): this(
            platform = response.platform,
            accessToken = response.accessToken,
            createTime = response.createTimestamp,
            expiryTime = response.expiryTimeInSeconds,
            uid = response.uid,
            openId = response.openId,
            primaryPlatform = response.primaryPlatform,
            loginPlatform = response.loginPlatform
    )
}
