package com.ixtefen.sdk.android

import java.util.concurrent.TimeUnit

/** Configurations for the SDK.
 *
 * @param enableDebug Enable debug mode.
 * @param overrideHost Override the base domain for APIs.
 * @param appKey The static appKey.
 * @param environment The environment to run the app, PRODUCTION environment are for production(Release), TEST and DEV environment are for testing and development.
 * @param customStorageNamePrefix Custom storage name.
 * @param enablePermissionRationaleDialog Enable permission rationale dialog.
 * @param loadingIndicatorEnable Enable loading indicator, default is true.
 * @param inspectTokenInterval default 3600000L(1hour)
 */

class MSDKConfigs private constructor(
    val enableDebug: Boolean,
    val overrideHost: String,
    val overrideOAuthHost: String,
    val appKey: String,
    val environment: MSDK.Environment,
    val customStorageNamePrefix: String,
    val enablePermissionRationaleDialog: Boolean,
    val loadingIndicatorEnable: Boolean,
    val facebookGraphApiVersion: String,
    val inspectTokenInterval: Long,
    val refreshTokenInterval: Long,
    val guestLoginConfigs: GuestLoginConfigs,
    val hideSensitiveLog: Boolean,
    val extraUserAgent: Array<String>
) {
    /**
     * Setters return this for chaining. The same instance is held by the Builder, by every
     * MSDKConfigs built from it, and by newBuilder, so later setter calls are seen by all of them.
     */
    class GuestLoginConfigs {
        var customExternalFileName = ""
            private set
        var enableCloudBackup = true
            private set
        var enableLocalBackup = true
            private set
        var enableBackupFileVerification = false
            private set

        fun setCustomExternalFileName(fileName: String): GuestLoginConfigs {
            this.customExternalFileName = fileName
            return this
        }

        /** Whether to enable cloud-based user and anonymous id mapping backup.
         *
         * Default is true.
         */
        fun setCloudBackupEnable(enableCloudBackup: Boolean): GuestLoginConfigs {
            this.enableCloudBackup = enableCloudBackup
            return this
        }


        /** Whether to enable local external file-based user and anonymous id mapping backup.
         *
         * Default is true.
         */
        fun setLocalBackupEnable(enableLocalBackup: Boolean): GuestLoginConfigs {
            this.enableLocalBackup = enableLocalBackup
            return this
        }

        /** Indicates whether the backup file's checksum needs to be verified.
         *
         * Default is false.
         */
        fun setBackupFileVerificationEnable(enableBackupFileVerification: Boolean): GuestLoginConfigs {
            this.enableBackupFileVerification = enableBackupFileVerification
            return this
        }
    }

    /** Builder for [MSDKConfigs]. */
    class Builder {
        /**
         * Null means unset, so build can fall back to BuildEnv.isDebuggable().
         */
        private var enableDebug: Boolean? = null
        private var overrideHost = ""
        private var overrideOAuthHost = ""
        private var customStorageNamePrefix = ""
        private var appKey = ""
        private var environment: MSDK.Environment = MSDK.Environment.PRODUCTION
        private var enablePermissionRationaleDialog = true
        private var loadingIndicatorEnable = true
        private var facebookGraphApiVersion = ""
        /**
         * Null means unset, so build hides sensitive logs only when the environment is PRODUCTION.
         */
        private var hideSensitiveLog: Boolean? = null
        /**
         * One hour is 3,600,000 ms, and two days is 172,800,000 ms.
         */
        private val defaultInspectTokenInterval = TimeUnit.HOURS.toMillis(1)
        private val defaultRefreshTokenInterval = TimeUnit.DAYS.toMillis(2)
        private var inspectTokenInterval = defaultInspectTokenInterval
        private var refreshTokenInterval = defaultRefreshTokenInterval
        private var guestLoginConfigs = GuestLoginConfigs()
        private var extraUserAgent = arrayOf<String>()

        /**
         * Enable debug mode.
         *
         * If not set, the default value will be true if app is in debug mode.
         */
        fun setDebugEnable(enable: Boolean) = apply { this.enableDebug = enable }

        /**
         * Override the base domain for APIs.
         */
        fun overrideHost(host: String) = apply { this.overrideHost = host }

        fun overrideOAuthHost(host: String) = apply { this.overrideOAuthHost = host }

        /**
         * Custom storage name.
         */
        fun setStorageNamePrefix(prefix: String) =
            apply { this.customStorageNamePrefix = prefix }

        /**
         * Set your app key.
         */
        fun setAppKey(key: String) = apply { this.appKey = key }

        /**
         * Set your app's runtime Environment
         *
         * Default is PRODUCTION
         * @param environment Environment to set
         */
        fun setEnvironment(environment: MSDK.Environment) =
            apply { this.environment = environment }

        /**
         * Enable permission rationale dialog.
         *
         * Default is true
         */
        fun setPermissionRationaleDialogEnable(enable: Boolean) =
            apply { this.enablePermissionRationaleDialog = enable }

        /**
         * Enable loading indicator.
         *
         * Default is true
         */
        fun setLoadingIndicatorEnable(enable: Boolean) =
            apply { this.loadingIndicatorEnable = enable }

        fun setFacebookGraphApiVersion(version: String) =
            apply { this.facebookGraphApiVersion = version }

        /** default 3600000L(1hour)
         */
        fun overrideInspectTokenInterval(interval: Long) = apply {
            // Zero or a negative value resets to the default instead of being kept; for example, 0
            // gives 3,600,000.
            inspectTokenInterval = if (interval <= 0) defaultInspectTokenInterval else interval
        }

        /** default 2 days
         */
        fun overrideRefreshTokenInterval(interval: Long) = apply {
            refreshTokenInterval = if (interval <= 0) defaultRefreshTokenInterval else interval
        }

        fun setGuestLoginConfigs(configs: GuestLoginConfigs) =
            apply { this.guestLoginConfigs = configs }

        fun setHideSensitiveLog(hide: Boolean) =
            apply { this.hideSensitiveLog = hide }

        /**
         * The array is stored as given and passed on to build, not copied.
         */
        fun setExtraUserAgent(extraUserAgent: Array<String>) =
            apply { this.extraUserAgent = extraUserAgent }

        fun build(): MSDKConfigs {
            // Arguments are positional and must follow the constructor's order. Several neighbours
            // share the type String or Boolean, so a swap would still compile. Defaults are
            // resolved here, from the environment set at build time.
            return MSDKConfigs(
                enableDebug ?: BuildEnv.isDebuggable(),
                overrideHost,
                overrideOAuthHost,
                appKey,
                environment,
                customStorageNamePrefix,
                enablePermissionRationaleDialog,
                loadingIndicatorEnable,
                facebookGraphApiVersion,
                inspectTokenInterval,
                refreshTokenInterval,
                guestLoginConfigs,
                this.hideSensitiveLog ?: (environment == MSDK.Environment.PRODUCTION),
                extraUserAgent
            )
        }
    }

    /**
     * Every field is copied into the new Builder as an explicit value. enableDebug and
     * hideSensitiveLog therefore no longer follow their defaults if the environment is changed
     * later. guestLoginConfigs and extraUserAgent are shared, not copied.
     */
    fun newBuilder(): Builder {
        return Builder()
            .setDebugEnable(enableDebug)
            .overrideHost(overrideHost)
            .overrideOAuthHost(overrideOAuthHost)
            .setAppKey(appKey)
            .setEnvironment(environment)
            .setStorageNamePrefix(customStorageNamePrefix)
            .setPermissionRationaleDialogEnable(enablePermissionRationaleDialog)
            .setLoadingIndicatorEnable(loadingIndicatorEnable)
            .setFacebookGraphApiVersion(facebookGraphApiVersion)
            .overrideInspectTokenInterval(inspectTokenInterval)
            .overrideRefreshTokenInterval(refreshTokenInterval)
            .setGuestLoginConfigs(guestLoginConfigs)
            .setHideSensitiveLog(hideSensitiveLog)
            .setExtraUserAgent(extraUserAgent)
    }
}
