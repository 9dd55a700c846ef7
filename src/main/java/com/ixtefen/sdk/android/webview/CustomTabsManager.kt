/*
 * Opens URLs in a Custom Tabs browser and reports the outcome through a Listener: either a
 * deep-link URI or a cancellation. One state value in the companion is shared by every instance. A
 * successful open sets it to pending, the activity pausing moves it to opened, and then either an
 * incoming VIEW intent reports success or a resume without one reports cancel. Pause, resume and
 * new-intent tracking are installed only by setListener, and only when the activity is a
 * ComponentActivity.
 */
package com.ixtefen.sdk.android.webview

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.activity.ComponentActivity
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsService
import androidx.core.util.Consumer

import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.noOpDelegate
import com.ixtefen.sdk.android.exts.whenDestroy
import com.ixtefen.sdk.android.lifecycle.ActivityLifecycleCompat
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.PlatformError
import com.ixtefen.sdk.android.utils.PackageManagerUtils

class CustomTabsManager(private val activity: Activity) {

    /**
     * onCanceled defaults to a no-op, so implementers need to supply only onResult.
     */
    interface Listener : Callback<String> {
        fun onCanceled() {}
    }

    @Retention(AnnotationRetention.SOURCE)
    @Target(
        AnnotationTarget.FUNCTION,
        AnnotationTarget.PROPERTY,
        AnnotationTarget.VALUE_PARAMETER,
        AnnotationTarget.LOCAL_VARIABLE
    )
    /**
     * Has source retention only, so it marks which ints are states and has no runtime effect.
     */
    private annotation class CustomTabsState

    companion object {

        private const val STATE_PENDING_OPEN = 0
        private const val STATE_OPENED = 1
        private const val STATE_NOT_OPEN = 2
        private const val STATE_DEEP_LINK_TRIGGERED = 3

        /**
         * Lives in the companion, so every CustomTabsManager in the process reads and writes the
         * same value.
         */
        @CustomTabsState
        private var state = STATE_NOT_OPEN
        fun isSupport(context: Context): Boolean {
            return getCustomTabsPackage(context) != null
        }

        private fun getCustomTabsPackage(context: Context): String? {
            // Tries the library lookup first, passing null as the package list, and falls back to
            // a manual search when that returns null.
            return CustomTabsClient.getPackageName(context, null) ?: getCustomTabsPackageFallback(
                context
            )
        }

        /**
         * Searches activities that can browse http URIs and picks the first whose package also
         * resolves the Custom Tabs connection service. Any exception is swallowed, and the result
         * is then null.
         */
        private fun getCustomTabsPackageFallback(context: Context): String? {
            try {
                val packageManager = context.packageManager
                val activityIntent = Intent()
                    .setAction(Intent.ACTION_VIEW)
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                    .setData(Uri.fromParts("http", "", null))

                return PackageManagerUtils.queryIntentActivities(
                    intent = activityIntent,
                    flags = 0,
                ).firstOrNull { info ->
                    val serviceIntent = Intent().apply {
                        action = CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION
                        setPackage(info.activityInfo.packageName)
                    }
                    packageManager.resolveService(serviceIntent, 0 /*flags*/) != null
                }?.activityInfo?.packageName
            } catch (ignore: Exception) {
            }
            return null
        }
    }

    private var listener: Listener? = null
    private fun getSimpleStyleIntentBuilder(): CustomTabsIntent.Builder {
        return CustomTabsIntent.Builder()
            .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
            .setBookmarksButtonEnabled(false)
            .setDownloadButtonEnabled(false)
            .setBackgroundInteractionEnabled(false)
    }

    /**
     * A null builder is passed on as a null intent, which the other open replaces with a default
     * intent. On failure the listener gets the error immediately, because no pause or resume will
     * follow.
     */
    fun open(
        url: String,
        customTabsIntentBuilder: CustomTabsIntent.Builder? = getSimpleStyleIntentBuilder(),
    ) {
        val result = open(url, customTabsIntentBuilder?.build())
        if (result is Result.Success) {
            state = STATE_PENDING_OPEN
        }
        if (result is Result.Failure) {
            state = STATE_NOT_OPEN
            listener?.onResult(result)
        }
    }

    fun setListener(listener: Listener) {
        this.listener = listener
        (activity as? ComponentActivity)?.let { activity ->
            setDeepLinkListener(activity)
            setActivityLifecycleListener(activity)
        }
    }

    /**
     * Returns UNSUPPORTED_OPERATION when no Custom Tabs package is found and CANNOT_START_ACTIVITY
     * when the launch finds no activity. Other exceptions propagate to the caller.
     */
    fun open(url: String, intent: CustomTabsIntent?): Result<String> {
        return try {
            val packageName = CustomTabsClient.getPackageName(activity, null)
                ?: getCustomTabsPackageFallback(activity)
            ?: return Result.Failure(CommonError.UNSUPPORTED_OPERATION)
            (intent ?: CustomTabsIntent.Builder().build()).apply {
                // Pins the intent to the package found above, so the URL opens in that Custom Tabs
                // browser rather than through a chooser.
                this.intent.setPackage(packageName)
            }.launchUrl(
                activity,
                Uri.parse(url),
            )
            Result.SUCCESS
        } catch (e: ActivityNotFoundException) {
            Result.Failure(PlatformError.CANNOT_START_ACTIVITY)
        }
    }

    private fun setDeepLinkListener(activity: ComponentActivity) {
        val listener: Consumer<Intent> = buildOnNewIntentListener()
        activity.addOnNewIntentListener(listener)
        // Removes the listener when the activity is destroyed, so the activity does not keep
        // calling it afterwards.
        activity.whenDestroy(
            block = {
                activity.removeOnNewIntentListener(listener)
            },
        )
    }

    private fun setActivityLifecycleListener(activity: ComponentActivity) {
        ActivityLifecycleCompat.observeActivityLifecycle(
            activity = activity,
            observer = object : Application.ActivityLifecycleCallbacks by noOpDelegate() {
                // Launching the tab pauses this activity, so a pause while pending confirms that
                // the tab actually opened.
                override fun onActivityPaused(activity: Activity) {
                    if (state == STATE_PENDING_OPEN) {
                        state = STATE_OPENED
                    }
                }

                // A resume while still opened means no deep link arrived, so it counts as a
                // cancel. After a deep link the state has already moved on, so the later resume
                // reports nothing.
                override fun onActivityResumed(activity: Activity) {
                    if (state == STATE_OPENED) {
                        listener?.onCanceled()
                        state = STATE_NOT_OPEN
                    }
                }
            },
        )
    }

    /**
     * Acts only while opened and only on an ACTION_VIEW intent with data. For example, open sets
     * pending, pause sets opened, and an incoming VIEW intent then sets deep-link-triggered and
     * passes the data URI to onResult as a string.
     */
    private fun buildOnNewIntentListener() = Consumer<Intent> { intent ->
        if (state == STATE_OPENED) {
            val action = intent.action
            val data = intent.data
            if (Intent.ACTION_VIEW == action && data != null) {
                state = STATE_DEEP_LINK_TRIGGERED
                val uri = data.toString()
                listener?.onResult(Result.Success(uri))
            }
        }
    }
}
