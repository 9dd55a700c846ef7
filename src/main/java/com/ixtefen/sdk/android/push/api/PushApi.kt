/*
 * Registers a device push token with the push host through a Retrofit interface. Its form fields
 * default to app metadata, a fresh nonce, the current time in seconds and the legacy device ID.
 * The companion's retrofit getter builds a signing client that hashes the request URL and body
 * with the push app key. registerToken picks the notify type, sends the call and wraps the outcome
 * in a Result.
 */
package com.ixtefen.sdk.android.push.api

import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.deviceId.DeviceIdManager
import com.ixtefen.sdk.android.exts.bodyToString
import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.push.model.RegisterTokenResponse
import com.ixtefen.sdk.android.runCatchingError
import com.ixtefen.sdk.android.utils.MetaDataProvider
import com.ixtefen.sdk.android.utils.SecurityUtils
import java.util.UUID
import java.util.concurrent.TimeUnit
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

internal interface PushApi {
    @FormUrlEncoded
    @POST("/api/device/register")
    suspend fun registerPushToken(
        @Field("app_id") appId: String = MetaDataProvider.appId,
        @Field("nonce") nonce: String = generateNonce(),
        @Field("timestamp") timestampInSecond: String =
            TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
                .toString(),
        @Field("device_type") deviceType: String = "2",
        @Field("device_id") deviceId: String = DeviceIdManager.getLegacyDeviceId().toString(),
        @Field("notify_type") notifyType: String,
        @Field("notify_token") notifyToken: String,
        @Field("account") account: String
    ): Response<RegisterTokenResponse>

    companion object {
        // A new Retrofit client and proxy are built on every access; nothing is cached.
        val retrofit
            get(): PushApi {
                // Requests are signed with HMAC-SHA256 over "POST|url|body"
                val retrofit =
                    RetrofitFactory.createSignatureRetrofit(ApiHostType.PUSH) { request ->
                        val url = request.url
                        "POST|$url|${request.bodyToString()}".let { content ->
                            SecurityUtils.hmacSha256Digest(
                                key = MetaDataProvider.pushAppKey,
                                message = content
                            )
                        }
                    }
                return retrofit.create(PushApi::class.java)
            }

        private fun generateNonce(): String {
            // A random UUID without its four hyphens is 32 hex characters, so the nonce is at most
            // 32 characters long.
            return UUID.randomUUID().toString().replace("-", "").let {
                if (it.length > 32) {
                    it.substring(0, 32)
                } else {
                    it
                }
            }
        }

        suspend fun registerToken(
            token: String,
            openId: String
        ): Result<Boolean> {
            // Android 7 or above sends notify type "4", and older versions send "1".
            val notifyType =
                if (BuildEnv.Version.isAndroid7orAbove()) 4 else 1
            return runCatchingError {
                retrofit.registerPushToken(
                    notifyType = notifyType.toString(),
                    notifyToken = token,
                    account = openId,
                ).unwrap({ it.code == 0 }, null)
            }
        }
    }
}
