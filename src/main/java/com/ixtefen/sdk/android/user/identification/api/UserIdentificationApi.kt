/*
 * Fetches a game's identity-verification requirements and the signed-in user's verification info
 * from the OAuth host, choosing between two endpoint generations by region. The companion helpers
 * pick old or V2 endpoints through shouldUseOldApi and call them via the Retrofit proxy. They
 * unwrap the response and map any failure with getError into a Result. Old endpoints take the
 * region as a query parameter, while V2 endpoints take it lowercased in the URL path.
 */
package com.ixtefen.sdk.android.user.identification.api

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.getActiveToken
import com.ixtefen.sdk.android.login.model.getError
import com.ixtefen.sdk.android.model.DataResponse
import com.ixtefen.sdk.android.model.LocaleRegion
import com.ixtefen.sdk.android.model.transform
import com.ixtefen.sdk.android.runCatchingError
import com.ixtefen.sdk.android.user.identification.model.GameRequirementResponse
import com.ixtefen.sdk.android.user.identification.model.UserVerificationInfoResponse
import com.ixtefen.sdk.android.utils.MetaDataProvider
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

internal interface UserIdentificationApi {

    /**
     * The default appId is read from MetaDataProvider on every call, because Kotlin evaluates
     * default arguments at call time.
     */
    @GET("/api/v1/game/local-requirement")
    suspend fun getGameRequirement(
        @Query("app_id") appId: Int = MetaDataProvider.getAppIdInt(),
        @Query("region") region: String,
    ): Response<DataResponse<GameRequirementResponse>>

    /**
     * The region is part of the path here, so callers lowercase it before passing it in.
     */
    @GET("/api/v1/id-verification/{region}/configuration")
    suspend fun getGameRequirementV2(
        @Path("region") region: String,
        @Query("app_id") appId: Int = MetaDataProvider.getAppIdInt(),
    ): Response<DataResponse<GameRequirementResponse>>

    @GET("/api/v1/game/local-requirement/user-info")
    suspend fun getUserVerificationInfo(
        @Query("app_id") appId: Int = MetaDataProvider.getAppIdInt(),
        @Query("region") region: String,
        @Query("access_token") accessToken: String,
    ): Response<DataResponse<UserVerificationInfoResponse>>

    @GET("/api/v1/id-verification/{region}/user/general-info")
    suspend fun getUserVerificationInfoV2(
        @Path("region") region: String,
        @Query("app_id") appId: Int = MetaDataProvider.getAppIdInt(),
        @Query("access_token") accessToken: String,
    ): Response<DataResponse<UserVerificationInfoResponse>>


    companion object {
        // This is a getter, not a stored value, so each access asks RetrofitFactory again and
        // builds a new service proxy.
        private val retrofit
            get() = RetrofitFactory.getRetrofit(ApiHostType.OAUTH)
                .create(UserIdentificationApi::class.java)

        // Returns true only for the vn and kr regions, as matched by LocaleRegion.isRegion, and
        // those regions use the older endpoints.
        internal fun shouldUseOldApi(region: String): Boolean {
            return LocaleRegion.isRegion(region, "vn", "kr")
        }

        suspend fun getGameRequirement(
            region: String
        ): Result<GameRequirementResponse> = runCatchingError {
            val normalizedRegion = LocaleRegion.normalizedRegion(region)
            // The endpoint check uses the region as given, while the request itself sends the
            // normalized form.
            val response = if (shouldUseOldApi(region)) {
                retrofit.getGameRequirement(region = normalizedRegion)
            } else {
                retrofit.getGameRequirementV2(region = normalizedRegion.lowercase())
            }
            // The unwrapped payload becomes the block's value, and transform maps any failure
            // through getError.
            response.unwrap()
        }.transform { it.getError() }

        suspend fun getUserVerificationInfo(
            region: String
        ): Result<UserVerificationInfoResponse> {
            val token = getActiveToken()?.accessToken
            // A missing or empty token fails with INVALID_TOKEN before any request is sent.
            if (token.isNullOrEmpty()) {
                return Result.Failure(LoginError.INVALID_TOKEN)
            }
            val normalizedRegion = LocaleRegion.normalizedRegion(region)
            // The decision is made once on the normalized region and reused both to pick the
            // endpoint and to decide whether verificationStatus is filled in below.
            val isOldApi = shouldUseOldApi(normalizedRegion)
            val result = runCatchingError {
                val response = if (isOldApi) {
                    retrofit.getUserVerificationInfo(region = normalizedRegion, accessToken = token)
                } else {
                    retrofit.getUserVerificationInfoV2(
                        region = normalizedRegion.lowercase(),
                        accessToken = token,
                    )
                }
                response.unwrap()
            }.transform { it.getError() }
            return when (result) {
                is Result.Success -> {
                    // The response object is changed in place before being rewrapped; for example,
                    // hasIdentified false on an old-API region gives verificationStatus
                    // "UNVERIFIED".
                    val data = result.data
                    // The old API only reports a flag, so derive the status from it
                    if (isOldApi) {
                        data.verificationStatus = if (data.hasIdentified) {
                            "VERIFIED_SUCCESS"
                        } else {
                            "UNVERIFIED"
                        }
                    }
                    Result.Success(data)
                }
                is Result.Failure -> result
            }
        }
    }
}
