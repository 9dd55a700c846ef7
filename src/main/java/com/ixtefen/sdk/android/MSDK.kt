package com.ixtefen.sdk.android

import android.app.Application
import com.ixtefen.sdk.android.app.AppManager
import com.ixtefen.sdk.android.component.ComponentLoader
import com.ixtefen.sdk.android.component.ExitAppComponent
import com.ixtefen.sdk.android.deviceId.DeviceIdManager
import com.ixtefen.sdk.android.utils.EventBus
import com.ixtefen.sdk.android.utils.Events
import com.ixtefen.sdk.android.utils.MetaDataProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object MSDK {

    lateinit var application: Application
        internal set

    /**
     * Function form of [application], for Kotlin callers.
     */
    @JvmName("obtainApplication")
    fun getApplication(): Application = application

    @JvmStatic
    val versionName: String
        get() = "5.15.2"

    @JvmName("obtainVersionName")
    fun getVersionName(): String = versionName

    /**
     * Volatile so that configs set on one thread are seen by getConfigs on another.
     */
    @Volatile
    private lateinit var currentConfigs: MSDKConfigs

    /**
     * Property form of [getConfigs], for the SDK's own Kotlin code.
     */
    internal val configs: MSDKConfigs
        get() = getConfigs()

    /**
     * use getGopDeviceId instead
     */
    @JvmStatic
    @Deprecated(message = "use getGopDeviceId instead", replaceWith = ReplaceWith("getGopDeviceId"))
    fun getDeviceID(): Long {
        return DeviceIdManager.getLegacyDeviceId()
    }


    @JvmStatic
    fun getGOPDeviceID(callback: Callback<String>) {
        // Main.immediate runs the body straight away when already on the main thread, so the
        // callback always runs on the main thread. Only Success is ever passed; an exception from
        // getDeviceId never reaches the callback.
        GlobalScope.launch(Dispatchers.Main.immediate) {
            val result = DeviceIdManager.getDeviceId();
            callback.onResult(Result.Success(result))
        }
    }

    /** Set global configurations for the SDK.
     * This will overwrite the previously set configurations.
     *
     * @param configs The configurations to apply.
     */
    @JvmStatic
    fun setConfigs(configs: MSDKConfigs) {
        currentConfigs = configs
        // Sent after the assignment, so anything reacting to the event and calling getConfigs sees
        // the new configs.
        EventBus.sendEvent(Events.CONFIG_CHANGED)
    }

    /** Returns current SDK configurations
     */
    @JvmStatic
    fun getConfigs(): MSDKConfigs {
        // Falls back to default configs when setConfigs was never called. The default build reads
        // BuildEnv.isDebuggable, so MSDK.application must already be set.
        if (!::currentConfigs.isInitialized) {
            currentConfigs = MSDKConfigs.Builder().build()
        }
        return currentConfigs
    }

    @JvmStatic
    fun isPlatformAppInstalled(platformType: Int): Boolean {
        return AppManager.isInstalled(platformType)
    }

    @JvmStatic
    fun getChannelSource(): Int {
        return MetaDataProvider.channelSource
    }

    /**
     * Indicates the app's runtime environment.
     */
    enum class Environment(val value: Int) {
        PRODUCTION(0), TEST(1), DEV(2);

        companion object {
            @JvmStatic
            fun fromValue(value: Int): Environment {
                // Unknown values fall back to the current configs' environment. This goes through
                // getConfigs, so default configs are used if setConfigs has not run yet.
                return values().find { it.value == value } ?: getConfigs().environment
            }
        }
    }

    interface OnExitAppCallback {
        fun showExitDialog()
    }

    /**
     * @param callback must provide when exit app is not support
     */
    @JvmOverloads
    fun exitApp(callback: OnExitAppCallback? = null) {
        // The dialog is shown when no ExitAppComponent is found, when exitSdk returns false, or
        // when it throws. With a null callback, nothing happens in those cases.
        var success = false
        try {
            val exitAppComponent = ComponentLoader.getComponents(ExitAppComponent::class).firstOrNull()
            exitAppComponent?.let {
                success = exitAppComponent.exitSdk()
            }
        } catch (ignore: Throwable) {
        }
        if (!success && callback != null) {
            callback.showExitDialog()
        }

    }

}
