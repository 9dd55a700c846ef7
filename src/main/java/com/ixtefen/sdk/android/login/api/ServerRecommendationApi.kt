/*
 * Asks the backend which game server to recommend for a signed-in user. The companion builds a
 * signed Retrofit client for the common API host and fills the form fields from an AuthToken, a
 * uid and a Locale. The POST response is passed through unwrap inside runCatchingError, so callers
 * get a Result<RecommendedServerResponse>.
 */
package com.ixtefen.sdk.android.login.api

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.RecommendedServerResponse
import com.ixtefen.sdk.android.runCatchingError
import com.ixtefen.sdk.android.utils.LocaleUtils
import com.ixtefen.sdk.android.utils.MetaDataProvider
import java.util.Locale
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

internal interface ServerRecommendationApi {
    /**
     * app_id, client_type and source have defaults that are evaluated on each call from
     * MetaDataProvider or the constant "2", so the companion only has to pass the five per-user
     * fields.
     */
    @FormUrlEncoded
    @POST("/api/msdk/v2/info/server/recommendation")
    suspend fun getRecommendedServer(
        @Field("platform") platform: String,
        @Field("uid") uid: String,
        @Field("access_token") accessToken: String,
        @Field("locale") locale: String,
        @Field("open_id") openId: String,
        @Field("app_id") appId: String = MetaDataProvider.getAppId(),
        @Field("client_type") clientType: String = "2",
        @Field("source") source: String = MetaDataProvider.getChannelSource().toString()
    ): Response<RecommendedServerResponse>

    companion object {

        // A new Retrofit proxy is created on every request rather than cached.
        private fun getCommonRetrofit(): ServerRecommendationApi {
            return RetrofitFactory.getSignatureRetrofit(ApiHostType.COMMON)
                .create(ServerRecommendationApi::class.java)
        }

        // A null openId is sent as an empty string, platform is the numeric originalPlatform as
        // text, and the locale is serialized through LocaleUtils.
        suspend fun getRecommendedServer(token: AuthToken, uid: String, locale: Locale): Result<RecommendedServerResponse> = runCatchingError {
            getCommonRetrofit().getRecommendedServer(
                platform = token.originalPlatform.toString(),
                uid = uid,
                accessToken = token.accessToken,
                locale = LocaleUtils.convertToString(locale),
                openId = token.openId.orEmpty()
            ).unwrap()
        }
    }
}
