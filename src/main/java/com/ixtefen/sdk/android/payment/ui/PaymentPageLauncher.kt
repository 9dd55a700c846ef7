package com.ixtefen.sdk.android.payment.ui

import android.app.Activity
import android.content.Intent
import com.ixtefen.sdk.android.payment.PaymentModuleRegistry
import com.ixtefen.sdk.android.payment.model.PaymentInfoRequestParams

/**
 * The payment UI module: opens the purchase page for the top-up transaction the mediator began.
 * Found by PaymentModuleRegistry through META-INF/services.
 */
class PaymentPageLauncher : PaymentModuleRegistry.PaymentUILauncher {
    override fun start(
        activity: Activity,
        transactionKey: String,
        title: String,
        params: PaymentInfoRequestParams,
    ) {
        activity.startActivity(
            Intent(activity, PaymentPageActivity::class.java)
                .putExtra(PaymentPageActivity.EXTRA_TRANSACTION_KEY, transactionKey)
                .putExtra(PaymentPageActivity.EXTRA_TITLE, title)
                .putExtra(PaymentPageActivity.EXTRA_PARAMS, params)
        )
    }
}
