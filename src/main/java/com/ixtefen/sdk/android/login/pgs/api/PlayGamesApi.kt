/*
 * Declares the form-encoded POST calls to the OAuth host that exchange a Google Play Games auth
 * code for an auth token, store an access token under a recall id, and recall tokens by that id.
 * The companion object is the entry point for each call. It builds a fresh Retrofit proxy per
 * call, fills in the caller-independent fields, and passes the response through unwrap inside
 * runCatchingError.
 */
package com.ixtefen.sdk.android.login.pgs.api

import com.ixtefen.sdk.android.runCatchingError
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.login.LoginConstants
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.login.pgs.model.RetrieveTokenResponse
import com.ixtefen.sdk.android.login.pgs.model.SaveTokenResponse
import com.ixtefen.sdk.android.utils.MetaDataProvider
import com.ixtefen.sdk.android.deviceId.DeviceIdManager
import com.ixtefen.sdk.android.exts.unwrap
import kotlinx.coroutines.withContext
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * The Kotlin default arguments here are filled in at the Kotlin call site, so Retrofit receives a
 * value for every field, and the companion wrappers only pass what varies per call.
 */
internal interface PlayGamesApi {

    /**
     * Exchange code for auth token
     */
    @FormUrlEncoded
    @POST("/oauth/token/pgs/exchange")
    suspend fun exchangeGooglePlayGamesToken(
        @Field("google_auth_code") userToken: String,
        @Field("client_id") clientId: String = MetaDataProvider.appId,
        @Field("create_grant") grant: Boolean,
        @Field("login_scenario") scenario: String,
        @Field("device_id") deviceId: String,
        @Field("source") source: Int = MetaDataProvider.channelSource,
        @Field("redirect_uri") redirectUri: String = LoginConstants.REDIRECT_URL
    ): Response<AuthTokenResponse>

    /**
     * Recall token
     */
    @FormUrlEncoded
    @POST("/oauth/user/recall")
    suspend fun retrieveTokens(
        @Field("app_id") appId: String = MetaDataProvider.appId,
        @Field("recall_id") recallId: String
    ): Response<RetrieveTokenResponse>

    /**
     * Stores auth token
     */
    @FormUrlEncoded
    @POST("/oauth/user/store")
    suspend fun saveToken(
        @Field("app_id") appId: Int = MetaDataProvider.appIdInt,
        @Field("access_token") authToken: String,
        @Field("recall_id") recallId: String
    ): Response<SaveTokenResponse>

    /**
     * The interface is internal, so other code reaches these endpoints through these wrapper
     * functions.
     */
    companion object {

        /**
         * Returns a new instance of [PlayGamesApi] on each access
         */
        private val api: PlayGamesApi
            get() = RetrofitFactory.getRetrofit(ApiHostType.OAUTH).create(PlayGamesApi::class.java)

        /**
         * Exchanges a Google code for an auth token
         *
         * @param userToken The Google code to exchange for an auth token
         */
        suspend fun exchangeGooglePlayGamesToken(
            userToken: String,
            grant: Boolean,
            scenario: String
        ) = runCatchingError {
            // Unlike the two wrappers below, this call does not switch dispatchers; it runs on
            // whatever context the caller is using. The device id is looked up anew on each
            // exchange.
            api.exchangeGooglePlayGamesToken(
                userToken = userToken,
                grant = grant,
                scenario = scenario,
                deviceId = DeviceIdManager.getDeviceId()
            ).unwrap { it }
        }

        /**
         * Saves user token
         *
         * @param authToken User token to be saved
         */
        suspend fun saveToken(authToken: String, recallId: String) = withContext(MSDKDispatchers.IO) {
            // Moves the request onto MSDKDispatchers.IO before sending it.
            runCatchingError {
                // The store call sends the app id as an Int, while the recall call sends it as a
                // String.
                api.saveToken(
                    authToken = authToken,
                    recallId = recallId
                ).unwrap { it }
            }
        }

        /**
         * Retrieve tokens
         */
        suspend fun retrieveTokens(recallId: String) = withContext(MSDKDispatchers.IO) {
            runCatchingError {
                // The unwrap lambda keeps only the tokens field, so callers get the tokens rather
                // than the whole response body.
                api.retrieveTokens(
                    recallId = recallId
                ).unwrap { it.tokens }
            }
        }
    }
}
