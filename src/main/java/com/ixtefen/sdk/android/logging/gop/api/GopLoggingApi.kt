/*
 * Fetches the log-requirements config from the signed common host and posts log entries as form
 * data to the logging host. Each companion call builds a fresh Retrofit service, and both calls
 * run inside runCatchingError.
 */
package com.ixtefen.sdk.android.logging.gop.api

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.runCatchingError
import com.ixtefen.sdk.android.deviceId.DeviceIdManager
import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.log.LogMetadataFactory
import com.ixtefen.sdk.android.log.LoginMetadata
import com.ixtefen.sdk.android.logging.gop.model.GopLoggingConfigResponse
import com.ixtefen.sdk.android.logging.gop.model.GopLoggingMetadata
import com.ixtefen.sdk.android.utils.LocaleUtils
import com.ixtefen.sdk.android.utils.MetaDataProvider
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

internal interface GopLoggingApi {

    /**
     * Defaulted parameters are filled in on every call, so device id, app id, source and locale
     * reflect current values; Retrofit leaves platform, token and open id out of the form when
     * they are null.
     */
    @FormUrlEncoded
    @POST("/api/msdk/v2/info/log/requirements")
    suspend fun getConfig(
        @Field("uid") uid: ULong,
        @Field("platform") platform: Int?,
        @Field("access_token") accessToken: String?,
        @Field("open_id") openId: String?,
        @Field("device_id") deviceId: String = DeviceIdManager.getLegacyDeviceId().toString(),
        @Field("app_id") appId: Int = MetaDataProvider.appIdInt,
        @Field("client_type") clientType: Int = 2,
        @Field("source") source: Int = MetaDataProvider.channelSource,
        @Field("locale") locale: String = LocaleUtils.convertToString(LocaleUtils.locale)
    ): Response<GopLoggingConfigResponse>

    /**
     * Each metadata entry becomes its own form field next to timestamp and log, so the map should
     * not carry either of those two keys.
     */
    @FormUrlEncoded
    @POST("/api/log/msdk_report")
    suspend fun report(@FieldMap metadata: Map<String, @JvmSuppressWildcards Any>, @Field("timestamp") timestamp: Long, @Field("log") log: String)

    companion object {
        // These paths repeat the annotation strings above, so changing an endpoint means changing
        // both.
        const val GET_CONFIG_API = "/api/msdk/v2/info/log/requirements"
        const val REPORT_API = "/api/log/msdk_report"

        private fun getConfigRetrofit(): GopLoggingApi {
            return RetrofitFactory.getSignatureRetrofit(ApiHostType.COMMON).create(GopLoggingApi::class.java)
        }

        private fun getLoggingRetrofit(): GopLoggingApi {
            return RetrofitFactory.getRetrofit(ApiHostType.GOP_LOGGING).create(GopLoggingApi::class.java)
        }

        // When no login metadata is available, the request carries only uid and the default device
        // and app fields.
        suspend fun getConfig(uid: ULong): Result<GopLoggingConfigResponse> {
            return runCatchingError {
                val metadata = LogMetadataFactory.create(LoginMetadata::class)
                getConfigRetrofit().getConfig(
                    uid,
                    metadata?.loginPlatformType,
                    metadata?.accessToken,
                    metadata?.openId
                ).unwrap()
            }
        }

        // startTime is sent as the timestamp field, and the Result from runCatchingError is not
        // returned, so the caller cannot tell whether the report was delivered.
        suspend fun report(metadata: GopLoggingMetadata, startTime: Long, log: String) {
            runCatchingError {
                getLoggingRetrofit().report(metadata.fieldMap(), startTime, log)
            }
        }
    }
}
