package com.ixtefen.sdk.android.payment

import android.content.Context
import androidx.startup.Initializer
import com.ixtefen.sdk.android.MSDKInitializer
import com.ixtefen.sdk.android.payment.storage.RedeemCache
import com.ixtefen.sdk.android.utils.EventBus

class PaymentInitializer : Initializer<PaymentInitializer> {
    override fun create(context: Context): PaymentInitializer {
        // Clears the redeem cache whenever event 2 is posted.
        EventBus.register(object : EventBus.Observer {
            override fun onEvent(what: Int): EventBus.EventResult {
                if (what == 2) {
                    RedeemCache().clearRedeemCache()
                }
                // Every event, including 2, returns CONTINUE, so other observers still receive it.
                return EventBus.EventResult.CONTINUE
            }
        })
        return this
    }

    /**
     * androidx.startup creates MSDKInitializer first, so this observer is registered only after
     * it.
     */
    override fun dependencies(): List<Class<out Initializer<*>?>?> {
        return listOf(MSDKInitializer::class.java)
    }
}
