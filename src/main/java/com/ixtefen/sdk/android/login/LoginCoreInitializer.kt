/*
 * Wires the login module into shared SDK services when androidx.startup runs it. It registers the
 * login security APIs and the OAuth API host, and adds the guest cookie storage to the HTTP
 * client. It also gives the logging layers ways to read the current login state on demand: a
 * metadata builder that reads the active token, and a uid provider that reads guest storage.
 */
package com.ixtefen.sdk.android.login

import android.content.Context
import androidx.startup.Initializer
import com.ixtefen.sdk.android.MSDKInitializer
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.app.AppManager
import com.ixtefen.sdk.android.http.ApiHostManager
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.HttpClientManager
import com.ixtefen.sdk.android.http.SecurityApiRegistry
import com.ixtefen.sdk.android.log.LogMetadataFactory
import com.ixtefen.sdk.android.log.LoginMetadata
import com.ixtefen.sdk.android.logging.gop.GopLogger
import com.ixtefen.sdk.android.login.api.LoginApi
import com.ixtefen.sdk.android.login.api.OAuthApiHost
import com.ixtefen.sdk.android.login.guest.storage.GuestCookieStorage
import com.ixtefen.sdk.android.login.guest.storage.GuestSharedPrefStorage
import com.ixtefen.sdk.android.model.PlatformType
import kotlin.reflect.KClass

class LoginCoreInitializer : Initializer<Unit> {
    override fun create(context: Context) {
        SecurityApiRegistry.register(LoginApi.securityApis())
        LogMetadataFactory.addBuilder(object : LogMetadataFactory.Builder<LoginMetadata> {
            override fun build(): LoginMetadata? {
                // Returns null when obtaining the active token fails, so no login metadata is
                // built for that log entry.
                return when (val result = obtainActiveToken()) {
                    is Result.Success -> {
                        val auth = result.data
                        val platform = AccountManager.loginPlatformType
                        LoginMetadata(
                            openId = auth.openId.orEmpty(),
                            accessToken = auth.accessToken,
                            platform = platform,
                            localPlatformInstalled = AppManager.isInstalled(platform)
                        )
                    }
                    is Result.Failure -> null
                }
            }

            // Names the metadata type this builder produces, matching the type parameter of the
            // builder.
            override fun dataClass(): KClass<LoginMetadata> {
                return LoginMetadata::class
            }
        })
        GopLogger.setParametersProvider(object : GopLogger.ParametersProvider {
            override val uid: ULong? get() {
                // only guest logins (platform 4) expose a numeric uid
                return if (AccountManager.loginPlatformType == PlatformType.GUEST) {
                    // Yields null when the stored UID is not a valid unsigned decimal number,
                    // including an empty value.
                    GuestSharedPrefStorage().UID.toULongOrNull()
                } else null
            }
        })
        ApiHostManager.addHost(ApiHostType.OAUTH, OAuthApiHost())
        HttpClientManager.addCookieStorage(GuestCookieStorage())
    }

    /**
     * Makes androidx.startup create MSDKInitializer before this one, so the services registered
     * above are already set up.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(MSDKInitializer::class.java)
    }
}
