/*
 * An androidx.startup initializer that configures and starts Sentry, then makes
 * SentryReportHandler the ExceptionReporter handler so reported exceptions reach Sentry. Both
 * steps run inside the PrivacyPolicyManager.whenAgreed block. The before-send callback rewrites
 * every outgoing event with login and environment breadcrumbs and app identity tags.
 * dependencies() makes androidx.startup run MSDKInitializer first, and the MSDK values read here
 * rely on that order.
 */
package com.ixtefen.sdk.android.analytics.sentry

import android.content.Context
import androidx.startup.Initializer
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.MSDKInitializer
import com.ixtefen.sdk.android.log.ExceptionReporter
import com.ixtefen.sdk.android.log.LogMetadataFactory
import com.ixtefen.sdk.android.log.LoginMetadata
import com.ixtefen.sdk.android.model.PlatformType
import com.ixtefen.sdk.android.privacy.PrivacyPolicyManager
import com.ixtefen.sdk.android.privacy.whenAgreed
import com.ixtefen.sdk.android.utils.MetaDataProvider
import com.ixtefen.sdk.android.utils.PackageManagerUtils
import io.sentry.Breadcrumb
import io.sentry.SentryLevel
import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.android.fragment.FragmentLifecycleIntegration

class SentryInitializer : Initializer<Unit> {

    override fun create(context: Context) {
        // Neither Sentry setup nor handler installation happens unless this block runs.
        PrivacyPolicyManager.whenAgreed {
            SentryAndroid.init(context) { options ->
                val debuggable = BuildEnv.isDebuggable
                options.dsn = SENTRY_DSN
                options.isDebug = debuggable
                options.dist = "MSDK_${MSDK.versionName}"
                // Driven by BuildEnv.isDebuggable, so a debuggable build reports as "debug" and
                // any other build as "release".
                options.environment = if (debuggable) "debug" else "release"
                options.isAnrEnabled = true
                // ANR detection stays on, but ANRs are not reported while the app runs in debug.
                options.isAnrReportInDebug = false
                options.isAttachScreenshot = false
                options.isAttachViewHierarchy = false

                options.isCollectAdditionalContext = true
                options.enableAllAutoBreadcrumbs(true)
                // This must come after enableAllAutoBreadcrumbs(true), because calling that
                // afterwards would turn system event breadcrumbs back on.
                options.isEnableSystemEventBreadcrumbs = false

                setBeforeSendCallback(options)
                addFragmentIntegration(options)

            }

            // Set only after SentryAndroid.init has been called, so ExceptionReporter forwards to
            // Sentry only once setup has run.
            ExceptionReporter.reportHandler = SentryReportHandler()
        }
    }

    private fun setBeforeSendCallback(options: SentryAndroidOptions) {
        // Assigning the list replaces any breadcrumbs the event already holds. LogMetadataFactory
        // may return null, in which case the messages read "null". The event is always returned,
        // so this callback never drops an event.
        options.setBeforeSend { event, _ ->
            val metadata: LoginMetadata? = LogMetadataFactory.create(LoginMetadata::class)
            event.breadcrumbs = listOf(
                createInfoBreadcrumb("auth", "openID: ${metadata?.openId}"),
                createInfoBreadcrumb(
                    "auth",
                    "loginPlatform: ${PlatformType.getName(metadata?.loginPlatformType)}"
                ),
                createInfoBreadcrumb(
                    "auth",
                    "loginPlatformAppInstalled: ${metadata?.loginPlatformAppInstalled}"
                ),
                createInfoBreadcrumb("msdk", "Env: ${MSDK.configs.environment.name}")
            )
            // The tags map is replaced as a whole, so any tags set earlier on the event are
            // discarded.
            event.tags = mapOf(
                "appID" to MetaDataProvider.getAppId(),
                "appVersion" to PackageManagerUtils.getAppVersion(),
                "appName" to PackageManagerUtils.getAppName()
            )
            event
        }
    }

    private fun createInfoBreadcrumb(category: String, message: String): Breadcrumb {
        return Breadcrumb().apply {
            this.category = category
            this.message = message
            this.level = SentryLevel.INFO
        }
    }

    /**
     * Fragment integration sends breadcrumb for each lifecycle event for better readability.
     *
     * FragmentLifecycleIntegration requires two params:
     * enableFragmentLifecycleBreadcrumbs: False to turn off Fragment Lifecycle breadcrumbs.
     * enableAutoFragmentLifecycleTracing:  False to turn off Auto Fragment Lifecycle tracing.
     *
     * Both are enabled here.
     */
    private fun addFragmentIntegration(options: SentryAndroidOptions) {
        options.addIntegration(
            FragmentLifecycleIntegration(
                MSDK.application, true, true
            )
        )
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(MSDKInitializer::class.java)
    }

    companion object {
        private const val SENTRY_DSN = "https://SENTRY_PUBLIC_KEY@sentry.example/2"
    }

}
