/*
 * Routes identification requests to handlers that ComponentLoader provides, each initialized with
 * the activity when the manager is built. requestIdentification runs on the activity's
 * lifecycleScope and picks a handler by the locale's region. The three query methods instead go to
 * the first RegistrationFormHandler and pass the region through unchanged. When no handler fits,
 * the caller's callback receives an UNSUPPORTED_OPERATION failure.
 */
package com.ixtefen.sdk.android.user.identification

import android.app.Activity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.component.ComponentLoader
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.user.identification.handler.AgeSignalsHandler
import com.ixtefen.sdk.android.user.identification.handler.RegistrationFormHandler
import com.ixtefen.sdk.android.user.identification.handler.UserIdentificationHandler
import com.ixtefen.sdk.android.user.identification.model.AgeRangeResult
import com.ixtefen.sdk.android.user.identification.model.GameRequirement
import com.ixtefen.sdk.android.user.identification.model.UserVerificationInfo
import com.ixtefen.sdk.android.utils.LocaleUtils
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 *  The manager class for User identification component.
 */
class UserIdentificationManager(private val activity: Activity) : CoroutineScope by activity.lifecycleScope {

    /**
     * Loaded and initialized once per manager; the order ComponentLoader returns decides which
     * handler wins in the find and firstOrNull lookups below.
     */
    internal val handlers = ComponentLoader.getComponents(UserIdentificationHandler::class)
        .onEach { it.initialize(activity) }

    /**
     * Sets a fake age range result on the [AgeSignalsHandler], if one is loaded.
     */
    fun setFakeAgeRangeResult(result: AgeRangeResult) {
        // Only the first AgeSignalsHandler gets the result; with none loaded the call does
        // nothing.
        handlers.filterIsInstance<AgeSignalsHandler>().firstOrNull()?.setFakeAgeRangeResult(result)
    }

    /**
     *  Start requesting user identification.
     *  A pop up may be shown to the user.
     *
     *  The [locale] is parsed and its upper-cased country code selects
     *  the first handler that supports that region.
     *
     *  The corresponding results will be returned in the
     *  [UserIdentificationCallback.onResult] method.
     */
    @JvmOverloads
    fun requestIdentification(locale: String, forceFormDisplay: Boolean = false, callback: UserIdentificationCallback) {
         // Main.immediate runs the block at once when the caller is already on the main thread, so
         // the callback fires on main either way.
         launch(Dispatchers.Main.immediate) {
            val localeObject = LocaleUtils.parseLocale(locale)
            // ROOT keeps case mapping independent of the device locale, so a country of "us"
            // becomes "US"; a locale without a country yields an empty region.
            val region = localeObject.country.uppercase(Locale.ROOT)
            // apply returns the handler, so the elvis failure fires only when no handler supports
            // the region.
            handlers.find { it.isRegionSupport(region) }?.apply {
                requestIdentification(region, localeObject, forceFormDisplay, callback)
            } ?: callback.onResult(Result.Failure(CommonError.UNSUPPORTED_OPERATION.withCauseMessage("Unsupported region")))
        }
    }

    /**
     * Unlike requestIdentification, the region here is neither parsed nor upper-cased, and it
     * defaults to an empty string.
     */
    @JvmOverloads
    fun getIdentificationFormRequirement(region: String = "", callback: Callback<GameRequirement>) {
        handlers.filterIsInstance<RegistrationFormHandler>().firstOrNull()?.apply {
            getIdentificationFormRequirement(region, callback)
        } ?: callback.onResult(Result.Failure(CommonError.UNSUPPORTED_OPERATION.withCauseMessage(null)))
    }

    @JvmOverloads
    fun getUserVerificationInfo(region: String = "", callback: Callback<UserVerificationInfo>) {
        handlers.filterIsInstance<RegistrationFormHandler>().firstOrNull()?.apply {
            getUserVerificationInfo(region, callback)
        } ?: callback.onResult(Result.Failure(CommonError.UNSUPPORTED_OPERATION.withCauseMessage(null)))
    }

    @JvmOverloads
    fun getAntiAddictionInfo(region: String = "", callback: AntiAddictionCallback) {
        // Here the elvis applies to the value the handler call returns, and the failure carries no
        // cause message.
        handlers.filterIsInstance<RegistrationFormHandler>().firstOrNull()?.getAntiAddictionInfo(region, callback)
            ?: callback.onResult(Result.Failure(CommonError.UNSUPPORTED_OPERATION))
    }
}
