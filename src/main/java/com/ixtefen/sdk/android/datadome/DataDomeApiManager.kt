/*
 * Adds DataDome handling to Retrofit clients and styles its captcha screen. First access to the
 * object registers a lifecycle callback, so MSDK.application must already be set.
 * buildDataDomeRetrofit copies a Retrofit with a DataDome cookie jar and extra interceptors, and
 * request builds that copy per call and runs the caller's block against service T on the IO
 * dispatcher.
 */
package com.ixtefen.sdk.android.datadome

import android.app.Activity
import android.app.Application.ActivityLifecycleCallbacks
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import co.datadome.sdk.CaptchaActivity
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.http.UserAgentInterceptor
import com.ixtefen.sdk.android.runCatchingError
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import okhttp3.OkHttpClient
import retrofit2.Retrofit

object DataDomeApiManager {

    /**
     * Makes the DataDome captcha web view transparent; all other callbacks are no-ops.
     */
    init {
        // Delegating to a proxy whose handler returns null makes every callback not overridden
        // here a no-op.
        MSDK.application.registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks by (
            Proxy.newProxyInstance(
            ActivityLifecycleCallbacks::class.java.classLoader,
            arrayOf(ActivityLifecycleCallbacks::class.java),
            InvocationHandler { _, _, _ -> null }
        ) as ActivityLifecycleCallbacks) {

            override fun onActivityPostCreated(activity: Activity, savedInstanceState: Bundle?) {
                super.onActivityPostCreated(activity, savedInstanceState)
                // Post-created runs after onCreate, so the captcha layout is already inflated; if
                // the view is absent, nothing changes.
                if (activity is CaptchaActivity) {
                    activity.findViewById<WebView>(co.datadome.sdk.R.id.captcha_view)?.apply {
                        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                        setBackgroundColor(Color.TRANSPARENT)
                        setBackgroundResource(android.R.color.transparent)
                    }
                }
            }
        })
    }

    fun buildDataDomeRetrofit(
        retrofit: Retrofit,
        dataDomeListener: OnDataDomeListener?,
        forceEnable: Boolean = false,
    ): Retrofit {
        val callFactory = retrofit.callFactory()
        // Throws ClassCastException if the Retrofit uses a call factory other than OkHttpClient.
        val okHttpClient = callFactory as OkHttpClient

        val dataDomeInterceptor = DataDome(
            listener = dataDomeListener,
        ).interceptor()

        // With no interceptor there is no jar, and the client keeps its existing cookie jar.
        val dataDomeCookieJar = dataDomeInterceptor?.getDataDomeCookieJar(okHttpClient.cookieJar)

        // takeIf yields null only when forceEnable is false, selecting the DataDome-only list; a
        // null DataDome interceptor is dropped either way, possibly leaving the list empty.
        val interceptors = listOfNotNull(
            UserAgentInterceptor(
                userAgent = FORCE_USER_AGENT,
            ),
            dataDomeInterceptor,
        ).takeIf { forceEnable } ?: listOfNotNull(dataDomeInterceptor)

        return retrofit.newBuilder()
            .client(
                okHttpClient.newBuilder()
                    .run { dataDomeCookieJar?.let(this::cookieJar) ?: this }
                    .apply {
                        // Appended after the client's existing interceptors, so the user-agent one
                        // runs before DataDome's.
                        interceptors().addAll(interceptors)
                    }
                    .build()
            )
            .build()
    }

    suspend inline fun <reified T, R : Any> request(retrofit: Retrofit, noinline block: suspend T.() -> R): Result<R> = runCatchingError {
        coroutineScope {
            // The listener receives this async coroutine's scope.
            async(MSDKDispatchers.IO) {
                buildDataDomeRetrofit(retrofit, ApiDataDomeListener(this))
                    .create(T::class.java)
                    .run { block(this) }
            }.await()
        }
    }

    private const val FORCE_USER_AGENT = "BLOCKUA"
}
