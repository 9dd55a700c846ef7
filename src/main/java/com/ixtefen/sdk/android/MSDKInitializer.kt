/*
 * Sets up the SDK's process-wide state when Jetpack App Startup runs this initializer. create
 * stores the Application in MSDK and registers the activity lifecycle monitor. It then routes log
 * reporting to GopLogger and registers API hosts for each host type with ApiHostManager. The class
 * also serves as a JsInterfaceComponent that names the JavaScript interface classes it provides.
 * Its dependency list is empty, so App Startup runs it without first running any other
 * initializer.
 */
package com.ixtefen.sdk.android

import android.app.Application
import android.content.Context
import androidx.startup.Initializer
import com.ixtefen.sdk.android.component.JsInterfaceComponent
import com.ixtefen.sdk.android.http.ApiHostManager
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.HttpClientManager
import com.ixtefen.sdk.android.jsInterface.JsInterface
import com.ixtefen.sdk.android.jsInterface.MSDKJsInterface
import com.ixtefen.sdk.android.jsInterface.WebViewJsInterface
import com.ixtefen.sdk.android.lifecycle.ActivityLifecycleMonitor
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.logging.gop.GopLogger
import com.ixtefen.sdk.android.logging.gop.api.GopLoggingApi
import com.ixtefen.sdk.android.model.ApiHost
import com.ixtefen.sdk.android.model.ApiProductionHost
import com.ixtefen.sdk.android.model.CommonApiHost
import kotlin.reflect.KClass

class MSDKInitializer : Initializer<Unit>, JsInterfaceComponent {

    override fun create(context: Context) {
        // The qualified super call picks JsInterfaceComponent's create, because Initializer also
        // declares create. It runs before MSDK.application is assigned.
        super<JsInterfaceComponent>.create(context)
        // Uses the application context rather than the given context, so the stored object is the
        // Application and not a shorter-lived component.
        val application = context.applicationContext as Application
        // This must happen before anything reads MSDK.application, including BuildEnv.isDebuggable
        // and building default MSDKConfigs.
        MSDK.application = application
        application.registerActivityLifecycleCallbacks(ActivityLifecycleMonitor)
        // Remote logging: log lines go to GopLogger, and its own requests are kept out of the
        // request log.
        Logger.setReportHandler(GopLogger)
        HttpClientManager.addFilterLoggingApi(GopLoggingApi.GET_CONFIG_API, GopLoggingApi.REPORT_API)
        ApiHostManager.addHost(ApiHostType.COMMON, CommonApiHost())
        // MSHOP is registered with only a production host and a backup host. PUSH below gets both
        // a test host and a production host, with an empty backup.
        ApiHostManager.addProductionHost(
            ApiHostType.MSHOP,
            ApiProductionHost(
                MSHOP_PRODUCTION_HOST,
                MSHOP_PRODUCTION_BACKUP_HOST,
                false
            )
        )
        ApiHostManager.addHost(
            ApiHostType.PUSH,
            ApiHost(
                testHost = PUSH_TEST_HOST,
                productionHost = ApiProductionHost(
                    PUSH_PRODUCTION_HOST,
                    "",
                    false
                )
            )
        )
    }

    override val jsInterfaces: Set<KClass<out JsInterface>> = setOf(
        MSDKJsInterface::class,
        WebViewJsInterface::class
    )

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return emptyList()
    }

    companion object {
        private const val MSHOP_PRODUCTION_HOST = "store.example"
        private const val MSHOP_PRODUCTION_BACKUP_HOST = "store-backup.example"
        private const val PUSH_PRODUCTION_HOST = "push.example"
        private const val PUSH_TEST_HOST = "test-push.example"

    }
}
