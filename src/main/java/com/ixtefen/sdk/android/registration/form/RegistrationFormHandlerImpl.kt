/*
 * Connects the registration-form and identification calls to a form manager and to
 * UserIdentificationApi. Form results are wrapped as identification results. initialize must run
 * before any other call, and it builds a new manager whenever the activity instance changes.
 * Anti-addiction info is fetched on the IO dispatcher and delivered on the main dispatcher; each
 * success can arm a timer that fires at the close time, refetches, and then either rearms or
 * reports that the time limit was reached. The timer and its logout observer sit in the companion,
 * so all instances share them.
 */
package com.ixtefen.sdk.android.registration.form

import android.app.Activity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.app.AppTimer
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.lifecycle.getLifecycleScope
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.LocaleRegion
import com.ixtefen.sdk.android.user.identification.AntiAddictionCallback
import com.ixtefen.sdk.android.user.identification.UserIdentificationCallback
import com.ixtefen.sdk.android.user.identification.api.UserIdentificationApi
import com.ixtefen.sdk.android.user.identification.handler.RegistrationFormHandler
import com.ixtefen.sdk.android.user.identification.model.AntiAddictionInfo
import com.ixtefen.sdk.android.user.identification.model.GameRequirement
import com.ixtefen.sdk.android.user.identification.model.RegistrationFormResult
import com.ixtefen.sdk.android.user.identification.model.UserIdentificationResult
import com.ixtefen.sdk.android.user.identification.model.UserVerificationInfo
import com.ixtefen.sdk.android.utils.EventBus
import com.ixtefen.sdk.android.utils.Events
import com.ixtefen.sdk.android.utils.LocaleUtils
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class RegistrationFormHandlerImpl : RegistrationFormHandler {

    private lateinit var activity: Activity
    /**
     * Created in initialize for each new activity, so initialize must run before any call that
     * touches the manager or the lateinit activity throws.
     */
    private lateinit var registrationFormManager: RegistrationFormManager

    override fun initialize(activity: Activity) {
        // Compared by reference, so calling again with the same activity keeps the existing
        // manager and whatever state it holds.
        if (!::activity.isInitialized || this.activity !== activity) {
            registrationFormManager = RegistrationFormManager(activity)
        }
        this.activity = activity
    }

    override fun isRegionSupport(region: String): Boolean {
        return LocaleRegion.isRegion(region, "vn", "kr", "cn")
    }

    override fun getUserVerificationInfo(region: String, callback: Callback<UserVerificationInfo>) {
        registrationFormManager.getUserVerificationInfo(region, callback)
    }

    override fun requestIdentification(
        region: String,
        locale: Locale?,
        forceFormDisplay: Boolean,
        callback: UserIdentificationCallback,
    ) {
        // Only the form gets a normalized, uppercased region; the other methods pass the region
        // through as given.
        val normalizedRegion = LocaleRegion.normalizedRegion(region).uppercase()
        registrationFormManager.openForm(
            normalizedRegion,
            locale ?: LocaleUtils.getLocale(),
            forceFormDisplay,
            buildRegistrationFormCallback(callback),
        )
    }

    private fun buildRegistrationFormCallback(callback: UserIdentificationCallback): RegistrationFormCallback {
        return object : RegistrationFormCallback {
            override fun onDialogShown() {
                callback.onFormShown()
            }

            override fun onDialogClosed() {
                callback.onFormClosed()
            }

            override fun onResult(result: Result<RegistrationFormResult>) {
                // Success data is wrapped in UserIdentificationResult, and failures are forwarded
                // unchanged.
                val userIdentificationResult = when (result) {
                    is Result.Success -> Result.Success(UserIdentificationResult(result.data))
                    is Result.Failure -> result
                }
                callback.onResult(userIdentificationResult)
            }
        }
    }

    override fun getAntiAddictionInfo(region: String, callback: AntiAddictionCallback) {
        // The caller's callback runs before any timer is set up, and the timer is set up only on
        // success.
        activity.getLifecycleScope().launch(Dispatchers.Main.immediate) {
            val callbackDelegate = Callback { result: Result<AntiAddictionInfo> ->
                callback.onResult(result)

                if (result is Result.Success) {
                    val antiAddictionInfo = result.data
                    setupAntiAddictionTimerIfNeeded(region, antiAddictionInfo, callback)
                }
            }
            fetchAntiAddictionInfo(region, callbackDelegate)
        }
    }

    private suspend fun fetchAntiAddictionInfo(
        region: String,
        callback: Callback<AntiAddictionInfo>,
    ) {
        // The network call runs on IO so it does not block the main thread.
        val result = withContext(MSDKDispatchers.IO) {
            UserIdentificationApi.getUserVerificationInfo(region)
        }
        val antiAddictionInfo: Result<AntiAddictionInfo> = when (result) {
            is Result.Failure -> result
            is Result.Success -> {
                val response = result.data.buildAntiAddictionInfo()
                // A successful response that yields no anti-addiction info is reported as
                // UNSUPPORTED_OPERATION.
                if (response != null) {
                    Result.Success(response)
                } else {
                    Result.Failure(CommonError.UNSUPPORTED_OPERATION)
                }
            }
        }
        // The result is always delivered on the main dispatcher, including for refetches started
        // by the timer.
        withContext(Dispatchers.Main.immediate) {
            callback.onResult(antiAddictionInfo)
        }
    }

    /**
     * Example: isPlayable true, serverTime 1000 and nextCloseTime 1600 give true. A nextCloseTime
     * of 0, or a serverTime already at or past the close time, gives false.
     */
    private fun needSetupAntiAddictionTimer(info: AntiAddictionInfo): Boolean {
        return info.isPlayable &&
                info.nextCloseTime > 0 &&
                info.serverTime < info.nextCloseTime
    }

    private fun setupAntiAddictionTimerIfNeeded(
        region: String,
        info: AntiAddictionInfo,
        callback: AntiAddictionCallback,
    ): Boolean {
        // Any running timer is cancelled first, so at most one shared timer is armed across all
        // instances; when no timer is needed the method returns false with nothing armed.
        antiAddictionTimer?.cancel()
        return if (needSetupAntiAddictionTimer(info)) {
            // Using the numbers above, the delay passed to AppTimer.start is (1600 - 1000) * 1000
            // = 600000.
            antiAddictionTimer = AppTimer().start((info.nextCloseTime - info.serverTime) * 1000) {
                fetchAntiAddictionInfo(region) { result ->
                    if (result is Result.Failure) {
                        callback.onTimeLimitReached()
                        return@fetchAntiAddictionInfo
                    }
                    val antiAddictionInfo = (result as Result.Success).data
                    // Rearms when the refreshed info still has a future close time; otherwise, for
                    // example when it is no longer playable, the limit is reported.
                    if (!setupAntiAddictionTimerIfNeeded(region, antiAddictionInfo, callback)) {
                        callback.onTimeLimitReached()
                    }
                }
            }
            registerLogoutEventObserver(antiAddictionLogoutObserver)
            true
        } else {
            false
        }
    }

    /**
     * Unregistering first keeps each rearm from registering the same observer twice.
     */
    private fun registerLogoutEventObserver(observer: EventBus.Observer) {
        EventBus.unregister(observer)
        EventBus.register(observer)
    }

    override fun getIdentificationFormRequirement(
        region: String,
        callback: Callback<GameRequirement>,
    ) {
        activity.getLifecycleScope().launch(Dispatchers.Main.immediate) {
            val result = withContext(MSDKDispatchers.IO) {
                UserIdentificationApi.getGameRequirement(region)
            }
            val gameRequirement: Result<GameRequirement> = when (result) {
                is Result.Failure -> result
                is Result.Success -> Result.Success(result.data.buildRequirement())
            }
            callback.onResult(gameRequirement)
        }
    }

    companion object {

        /**
         * Volatile so a replaced timer is visible to the observer and the timer callbacks whatever
         * thread they run on.
         */
        @Volatile private var antiAddictionTimer: AppTimer? = null

        /**
         * A single lazy instance, so register and unregister always act on the same observer. It
         * cancels the timer only on LOGOUT and returns CONTINUE for every event.
         */
        private val antiAddictionLogoutObserver: EventBus.Observer by lazy {
            EventBus.Observer { event ->
                if (event == Events.LOGOUT) {
                    antiAddictionTimer?.cancel()
                }
                EventBus.EventResult.CONTINUE
            }
        }
    }
}
