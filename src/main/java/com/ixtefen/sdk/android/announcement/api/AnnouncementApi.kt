/*
 * Declares the Retrofit call that fetches the navigation announcement list from the COMMON host. A
 * companion helper builds the service, runs the request inside runCatchingError and maps server
 * error codes to SDK errors. On success it saves the returned version through
 * AnnouncementListStorage, keyed by token, server, region and language.
 */
package com.ixtefen.sdk.android.announcement.api

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.announcement.AnnouncementListStorage
import com.ixtefen.sdk.android.announcement.model.AnnouncementListData
import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.transform
import com.ixtefen.sdk.android.runCatchingError
import com.ixtefen.sdk.android.utils.MetaDataProvider

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface AnnouncementApi {

    /**
     * app_id and platform_id default from MetaDataProvider, and the companion helper never
     * overrides them.
     */
    @GET("/announcement/api/v1/navigation/announcement-list")
    suspend fun getNavigationAnnouncementList(
        @Query("app_id") appId: Int = MetaDataProvider.appIdInt,
        @Query("access_token") accessToken: String,
        @Query("app_server_id") serverId: Int,
        @Query("game_region") region: String,
        @Query("language") language: String,
        @Query("platform_id") channel: Int = MetaDataProvider.channelSource,
        @Query("version") version: String
    ): Response<AnnouncementListResponse>

    companion object {
        // Creates a new service proxy on each call from the Retrofit instance for the COMMON host.
        internal fun getRetrofit(): AnnouncementApi {
            return RetrofitFactory.getRetrofit(ApiHostType.COMMON).create(AnnouncementApi::class.java)
        }

        suspend fun getNavigationAnnouncementList(
            accessToken: String,
            serverId: Int,
            region: String,
            language: String?,
            version: String
        ): Result<AnnouncementListData> {
            return runCatchingError {
                AnnouncementApi.getRetrofit()
                    .getNavigationAnnouncementList(
                        accessToken = accessToken,
                        serverId = serverId,
                        region = region,
                        language = language.orEmpty(),
                        version = version
                    ).unwrap()
            }
                .transform {
                    // For example, code 1002 maps to INVALID_PARAMETERS and 1003 maps to
                    // LoginError.INVALID_TOKEN. Any other code, such as 500, maps to SERVER_ERROR.
                    when (it.code) {
                        1002 -> CommonError.INVALID_PARAMETERS
                        1003 -> LoginError.INVALID_TOKEN
                        else -> CommonError.SERVER_ERROR
                    }
                }
                .also { result ->
                    if (result is Result.Success) {
                        // The version is saved only on success, under the same language.orEmpty()
                        // value sent in the query. A failure leaves any stored version unchanged.
                        AnnouncementListStorage.setVersion(
                            accessToken, serverId, region, language.orEmpty(), result.data.version
                        )
                    }
                }
        }
    }
}
