/*
 * Declares the Retrofit endpoints of the account security verifier and one helper that turns their
 * replies into Result values. Each endpoint sends the app id from MetaDataProvider by default,
 * plus the caller's access token. The implementation comes from service, which builds a fresh
 * signed proxy each time it is read. Callers pass an endpoint call to call. It runs the request
 * inside runCatchingError, unwraps the HTTP response, and throws the error
 * AccountSecurityErrorFactory builds for a reply that is not a success. A transport failure and a
 * server-side refusal therefore both come back as Result.Failure.
 */
package com.ixtefen.sdk.android.user.account.security.api

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.runCatchingError
import com.ixtefen.sdk.android.user.account.security.AccountSecurityErrorFactory
import com.ixtefen.sdk.android.user.account.security.api.response.BindInfoResponse
import com.ixtefen.sdk.android.user.account.security.api.response.CommonSecurityVerifierResponse
import com.ixtefen.sdk.android.user.account.security.api.response.IdentityTokenResponse
import com.ixtefen.sdk.android.user.account.security.api.response.SwapTokenResponse
import com.ixtefen.sdk.android.user.account.security.api.response.VerifierTokenResponse
import com.ixtefen.sdk.android.utils.MetaDataProvider
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The account security verifier on the OAuth host. Requests are signed with the app key; a null
 * field is left out of the form.
 */
internal interface AccountSecurityVerifierApi {

    /**
     * As a GET, the app id and access token travel in the query string rather than a form body.
     */
    @GET("/api/v1/security-verifier/bind-info")
    suspend fun getBindInfo(
        @Query("app_id") appId: Int = MetaDataProvider.appIdInt,
        @Query("access_token") accessToken: String,
    ): Response<BindInfoResponse>

    /**
     * verifierToken may be null here, so a code can be sent without a created request; verifyOtp,
     * by contrast, requires one.
     */
    @FormUrlEncoded
    @POST("/api/v1/security-verifier/otp/send")
    suspend fun sendOtp(
        @Field("app_id") appId: Int = MetaDataProvider.appIdInt,
        @Field("access_token") accessToken: String,
        @Field("recipient_type") recipientType: String,
        @Field("recipient") recipient: String,
        @Field("country_code") countryCode: String?,
        @Field("locale") locale: String,
        @Field("verifier_token") verifierToken: String?,
    ): Response<CommonSecurityVerifierResponse>

    /**
     * Takes the verifier token, recipient and code together, so the token must be the one returned
     * for the request that sendOtp served.
     */
    @FormUrlEncoded
    @POST("/api/v1/security-verifier/otp/verify")
    suspend fun verifyOtp(
        @Field("app_id") appId: Int = MetaDataProvider.appIdInt,
        @Field("access_token") accessToken: String,
        @Field("verifier_token") verifierToken: String,
        @Field("recipient_type") recipientType: String,
        @Field("recipient") recipient: String,
        @Field("otp") otp: String,
    ): Response<CommonSecurityVerifierResponse>

    /**
     * The only request that takes the password; it answers the verifier token that the OTP
     * endpoints need.
     */
    @FormUrlEncoded
    @POST("/api/v1/security-verifier/request/bind")
    suspend fun createBindRequest(
        @Field("app_id") appId: Int = MetaDataProvider.appIdInt,
        @Field("access_token") accessToken: String,
        @Field("recipient_type") recipientType: String,
        @Field("recipient") recipient: String,
        @Field("password") password: String,
    ): Response<VerifierTokenResponse>

    /**
     * identityToken is nullable, and when it is null the field is left out.
     */
    @FormUrlEncoded
    @POST("/api/v1/security-verifier/request/unbind")
    suspend fun createUnbindRequest(
        @Field("app_id") appId: Int = MetaDataProvider.appIdInt,
        @Field("access_token") accessToken: String,
        @Field("identity_token") identityToken: String?,
    ): Response<VerifierTokenResponse>

    /**
     * Unlike the unbind request, the identity token is required here, alongside the new recipient.
     */
    @FormUrlEncoded
    @POST("/api/v1/security-verifier/request/rebind")
    suspend fun createRebindRequest(
        @Field("app_id") appId: Int = MetaDataProvider.appIdInt,
        @Field("access_token") accessToken: String,
        @Field("identity_token") identityToken: String,
        @Field("recipient_type") recipientType: String,
        @Field("recipient") recipient: String,
    ): Response<VerifierTokenResponse>

    /**
     * No request or verifier token is sent; the access token alone identifies the account whose
     * request is cancelled.
     */
    @FormUrlEncoded
    @POST("/api/v1/security-verifier/request/cancel")
    suspend fun cancelRequest(
        @Field("app_id") appId: Int = MetaDataProvider.appIdInt,
        @Field("access_token") accessToken: String,
    ): Response<CommonSecurityVerifierResponse>

    /**
     * credentialType and credential take the form of Credential.type and Credential.value; both
     * recipient fields may be omitted.
     */
    @FormUrlEncoded
    @POST("/api/v1/security-verifier/identity/verify")
    suspend fun verifyIdentity(
        @Field("app_id") appId: Int = MetaDataProvider.appIdInt,
        @Field("access_token") accessToken: String,
        @Field("credential_type") credentialType: String,
        @Field("credential") credential: String,
        @Field("recipient_type") recipientType: String?,
        @Field("recipient") recipient: String?,
    ): Response<IdentityTokenResponse>

    /**
     * The access token is nullable here, unlike the non-swap OTP endpoints, and no verifier token
     * is taken.
     */
    @FormUrlEncoded
    @POST("/api/v1/security-verifier/swap/otp/send")
    suspend fun sendSwapOtp(
        @Field("app_id") appId: Int = MetaDataProvider.appIdInt,
        @Field("access_token") accessToken: String?,
        @Field("recipient_type") recipientType: String,
        @Field("recipient") recipient: String,
        @Field("country_code") countryCode: String?,
        @Field("locale") locale: String,
    ): Response<CommonSecurityVerifierResponse>

    /**
     * Answers the swap token that completeSwap takes.
     */
    @FormUrlEncoded
    @POST("/api/v1/security-verifier/swap/otp/verify")
    suspend fun verifySwapOtp(
        @Field("app_id") appId: Int = MetaDataProvider.appIdInt,
        @Field("access_token") accessToken: String?,
        @Field("recipient_type") recipientType: String,
        @Field("recipient") recipient: String,
        @Field("otp") otp: String,
    ): Response<SwapTokenResponse>

    /**
     * Answers the swapped-to account's token, in the token endpoints' format.
     */
    @FormUrlEncoded
    @POST("/api/v1/security-verifier/swap/complete")
    suspend fun completeSwap(
        @Field("app_id") appId: Int = MetaDataProvider.appIdInt,
        @Field("access_token") accessToken: String?,
        @Field("swap_token") swapToken: String,
    ): Response<AuthTokenResponse>

    companion object {
        /**
         * A getter, so each access follows the current OAuth host.
         */
        val service: AccountSecurityVerifierApi
            get() = RetrofitFactory.getSignatureRetrofit(ApiHostType.OAUTH)
                .create(AccountSecurityVerifierApi::class.java)

        /**
         * Runs [request]; a reply whose result is not 0 becomes the error its error string names.
         */
        suspend fun <T : CommonSecurityVerifierResponse> call(
            request: suspend AccountSecurityVerifierApi.() -> Response<T>
        ): Result<T> = runCatchingError {
            // An exception from the request, from unwrap or from the throw below is caught by
            // runCatchingError and becomes the failure.
            service.request().unwrap().also {
                if (!it.isSuccessResponse()) {
                    // Throwing instead of returning lets runCatchingError build every failure the
                    // same way.
                    throw AccountSecurityErrorFactory.obtainMsdkError(it)
                }
            }
        }
    }
}
