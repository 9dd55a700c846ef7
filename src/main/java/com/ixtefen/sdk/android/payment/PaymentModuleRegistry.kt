/*
 * Picks the mediator implementation found through ComponentLoader and remembers the last lookup.
 * The choice depends on whether it matches the test-channel flag: a DummyPaymentMediator when the
 * flag is set, any other mediator when it is not.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.component.ComponentLoader
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.payment.dummy.DummyPaymentMediator
import com.ixtefen.sdk.android.payment.model.PaymentInfoRequestParams
import com.ixtefen.sdk.android.utils.synchronizedProperty

internal object PaymentModuleRegistry {

    var isTestChannel: Boolean by synchronizedProperty(false)

    private var paymentMediatorCache: Result<PaymentMediatorAPI>?
        by synchronizedProperty(null)

    /**
     * Resolved once, on first access, to the first launcher component found. It stays null if none
     * exists and is never looked up again.
     */
    val paymentUILauncher: PaymentUILauncher? by lazy {
        ComponentLoader.getComponents(PaymentUILauncher::class).firstOrNull()
    }

    fun getPaymentMediator(): Result<PaymentMediatorAPI> {
        // The flag is read once so the cache check and the component search compare against the
        // same value, even if setTestChannel runs during the call.
        val requireTestChannelAvailable = isTestChannel
        val mediatorCache = paymentMediatorCache
        // Only a cached Success is reused. After a Failure, every call searches the components
        // again.
        if (mediatorCache is Result.Success) {
            val testChannelAvailable = mediatorCache.data is DummyPaymentMediator
            // For example, if the cache holds a DummyPaymentMediator and the flag has since been
            // turned off, the check fails and a non-dummy mediator is searched for.
            if (testChannelAvailable == requireTestChannelAvailable) {
                return mediatorCache
            }
        }
        val mediator = ComponentLoader
            .getComponents(PaymentMediatorAPI::class)
            .firstOrNull {
                val currentTestChannelAvailable = it is DummyPaymentMediator
                return@firstOrNull currentTestChannelAvailable == requireTestChannelAvailable
            }
        val result = if (mediator == null) {
            Result.Failure(
                CommonError.UNSUPPORTED_OPERATION
                    .withCauseMessage("No Mediator Found, do you forget to add payment dependency?")
            )
        } else {
            Result.Success(mediator)
        }
        // Both outcomes are stored, and a Success replaces any earlier mediator of the other kind.
        paymentMediatorCache = result
        return result
    }

    interface PaymentUILauncher {
        fun start(
            activity: Activity,
            transactionKey: String,
            title: String,
            params: PaymentInfoRequestParams,
        )
    }
}
