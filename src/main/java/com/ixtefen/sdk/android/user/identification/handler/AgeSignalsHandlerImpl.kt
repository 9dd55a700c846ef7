/*
 * Asks Google Play's Age Signals API for the user's age range and adapts the reply into a
 * UserIdentificationResult. initialize must run before requestIdentification, which reads the
 * lateinit activity to get its lifecycle scope. The manager is chosen per request: the fake one if
 * set, otherwise a new one from the factory. Failures pass through toError, which maps Play's
 * error codes onto CommonError values.
 */
package com.ixtefen.sdk.android.user.identification.handler

import android.app.Activity
import com.google.android.play.agesignals.AgeSignalsException
import com.google.android.play.agesignals.AgeSignalsManager
import com.google.android.play.agesignals.AgeSignalsManagerFactory
import com.google.android.play.agesignals.AgeSignalsRequest
import com.google.android.play.agesignals.AgeSignalsResult
import com.google.android.play.agesignals.model.AgeSignalsErrorCode
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.getLifecycleScope
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.LocaleRegion
import com.ixtefen.sdk.android.runCatchingError
import com.ixtefen.sdk.android.user.identification.UserIdentificationCallback
import com.ixtefen.sdk.android.user.identification.model.AgeRangeResult
import com.ixtefen.sdk.android.user.identification.model.AgeVerificationStatus
import com.ixtefen.sdk.android.user.identification.model.UnifiedUserVerificationInfo
import com.ixtefen.sdk.android.user.identification.model.UserIdentificationResult
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Identifies the user by the age range Google Play reports through its Age Signals API. A fake
 * age range, once set, is answered instead of asking Play.
 */
internal class AgeSignalsHandlerImpl : AgeSignalsHandler {

    /**
     * Set only by initialize; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var activity: Activity

    /**
     * Null until setFakeAgeRangeResult runs; after that, every request uses it.
     */
    private var ageSignalsManager: AgeSignalsManager? = null

    override fun initialize(activity: Activity) {
        this.activity = activity
    }

    /**
     * The regions of [LocaleRegion] that the registration form handler does not serve.
     */
    override fun isRegionSupport(region: String): Boolean {
        // True only when isRegion matches the region to US or BR.
        return LocaleRegion.isRegion(region, LocaleRegion.US, LocaleRegion.BR)
    }

    override fun setFakeAgeRangeResult(result: AgeRangeResult) {
        // Each call replaces any earlier fake, and the fake answers with this result on its next
        // check.
        ageSignalsManager = FakeAgeSignalsManager().apply {
            setNextAgeSignalsResult(
                AgeSignalsResult.builder()
                    .setUserStatus(result.verificationStatus)
                    .setAgeLower(result.ageLower)
                    .setAgeUpper(result.ageUpper)
                    .build()
            )
        }
    }

    /**
     * region, locale and forceFormDisplay are not read; the callback is invoked from the
     * main-dispatcher coroutine launched below.
     */
    override fun requestIdentification(
        region: String,
        locale: Locale?,
        forceFormDisplay: Boolean,
        callback: UserIdentificationCallback,
    ) {
        // Without a fake, each request creates its own real manager.
        val manager = ageSignalsManager ?: AgeSignalsManagerFactory.create(MSDK.application)
        // Main.immediate runs the start of the coroutine at once when the caller is already on the
        // main thread.
        activity.getLifecycleScope().launch(Dispatchers.Main.immediate) {
            val result = runCatchingError {
                // await suspends until Play's task completes, and a failed task throws its
                // exception; runCatchingError wraps it, so toError finds it as the cause.
                manager.checkAgeSignals(AgeSignalsRequest.builder().build()).await()
            }
            // A null user status becomes UNKNOWN; the age bounds are passed on as Play reports
            // them.
            val identificationResult: Result<UserIdentificationResult> = when (result) {
                is Result.Success -> Result.Success(
                    UserIdentificationResult(
                        verificationInfo = UnifiedUserVerificationInfo(
                            thirdPartyAgeGroup = AgeRangeResult(
                                result.data.userStatus() ?: AgeVerificationStatus.UNKNOWN,
                                result.data.ageLower(),
                                result.data.ageUpper(),
                            )
                        )
                    )
                )
                is Result.Failure -> Result.Failure(toError(result))
            }
            callback.onResult(identificationResult)
        }
    }

    /**
     * An error whose cause is not an AgeSignalsException is returned unchanged. Three codes map to
     * fixed CommonErrors. Any other code becomes UNKNOWN_ERROR with the code in the message, for
     * example "Age signals error code is 7" for code 7.
     */
    private fun toError(failure: Result.Failure) = when (val code = (failure.error.cause as? AgeSignalsException)?.errorCode) {
        null -> failure.error
        AgeSignalsErrorCode.PLAY_STORE_NOT_FOUND ->
            CommonError.APP_NOT_INSTALLED.withCauseMessage("Google Play Store is not installed")
        AgeSignalsErrorCode.API_NOT_AVAILABLE -> CommonError.UNSUPPORTED_OPERATION
        AgeSignalsErrorCode.NETWORK_ERROR -> CommonError.NETWORK_EXCEPTION
        else -> CommonError.UNKNOWN_ERROR.withCauseMessage("Age signals error code is $code")
    }
}
