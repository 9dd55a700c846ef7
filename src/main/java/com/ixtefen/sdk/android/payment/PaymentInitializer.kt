package com.ixtefen.sdk.android.payment

import android.content.Context
import androidx.startup.Initializer
import com.ixtefen.sdk.android.MSDKInitializer
import com.ixtefen.sdk.android.payment.storage.RedeemCache
import com.ixtefen.sdk.android.utils.EventBus
import com.ixtefen.sdk.android.utils.Events

class PaymentInitializer : Initializer<PaymentInitializer> {
    override fun create(context: Context): PaymentInitializer {
        // Clears the redeem cache whenever the logout event is posted.
        EventBus.register(object : EventBus.Observer {
            override fun onEvent(what: Int): EventBus.EventResult {
                if (what == Events.LOGOUT) {
                    RedeemCache().clearRedeemCache()
                }
                // Every event, including logout, returns CONTINUE, so other observers still receive it.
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
