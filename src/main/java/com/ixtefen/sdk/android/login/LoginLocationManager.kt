/*
 * Fetches a recommended game server for the logged-in user. An active token is obtained first,
 * then the request runs on MSDKDispatchers.IO inside the activity's lifecycleScope, and the
 * server's answer becomes either a RecommendedServerInfo or a failure handed to the callback on
 * the main thread.
 */
package com.ixtefen.sdk.android.login

import android.app.Activity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.login.api.ServerRecommendationApi
import com.ixtefen.sdk.android.login.model.RecommendedServerInfo
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.LegacyResponseCode
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Asks the server which game server suits the logged-in user and locale.
 */
object LoginLocationManager {

    @JvmStatic
    fun getRecommendedServer(activity: Activity, locale: Locale, callback: Callback<RecommendedServerInfo>) {
        // With no active token, the callback gets that failure at once and no request is made.
        val token = when (val result = obtainActiveToken()) {
            is Result.Success -> result.data
            is Result.Failure -> {
                callback.onResult(result)
                return
            }
        }
        // The callback runs on the main thread; only the network call is moved to the IO
        // dispatcher.
        activity.lifecycleScope.launch(Dispatchers.Main.immediate) {
            val response = withContext(MSDKDispatchers.IO) {
                ServerRecommendationApi.getRecommendedServer(
                    token,
                    AccountManagerInternal.getGuestUIDIfLogin().orEmpty(),
                    locale
                )
            }
            val result: Result<RecommendedServerInfo> = when (response) {
                is Result.Success -> {
                    val data = response.data
                    // Success needs both the SUCCESS result code and no error text. A success code
                    // that comes with an error, or any other code, becomes SERVER_ERROR carrying
                    // both values.
                    if (data.code == LegacyResponseCode.SUCCESS && data.error.isNullOrEmpty()) {
                        Result.Success(
                            RecommendedServerInfo(
                                data.country.orEmpty(),
                                data.countryCode.orEmpty(),
                                data.recommendedServer.orEmpty()
                            )
                        )
                    } else {
                        Result.Failure(CommonError.SERVER_ERROR.withCauseMessage("code: ${data.code}, error: ${data.error}"))
                    }
                }
                is Result.Failure -> response
            }
            callback.onResult(result)
        }
    }
}
