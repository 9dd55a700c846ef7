/*
 * Provides a base payment mediator that refuses each payment operation instead of performing it.
 * Every callback-based method reports, immediately and on the caller's thread, a Failure carrying
 * UNSUPPORTED_OPERATION with the cause message "Disabled in payment testing mode". Purchase-style
 * callbacks also receive PaymentExtraInfo.default(), event init reports through onInitResult, and
 * finishTransaction returns null. Arguments such as the activity and request params are accepted
 * but never read.
 */
package com.ixtefen.sdk.android.payment.dummy

import android.app.Activity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.payment.BillingAPICoordinator
import com.ixtefen.sdk.android.payment.PaymentManager
import com.ixtefen.sdk.android.payment.PaymentMediatorAPI
import com.ixtefen.sdk.android.payment.TransactionRecord
import com.ixtefen.sdk.android.payment.UnsupportedBillingAPICoordinator
import com.ixtefen.sdk.android.payment.model.AppItem
import com.ixtefen.sdk.android.payment.model.LessIsMoreEvent
import com.ixtefen.sdk.android.payment.model.PaymentChannelInfo
import com.ixtefen.sdk.android.payment.model.PaymentExtraInfo
import com.ixtefen.sdk.android.payment.model.PaymentInfoRequestParams
import com.ixtefen.sdk.android.payment.model.PricingEventInfo
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.RebateOptionItem
import com.ixtefen.sdk.android.payment.model.RedeemInfo
import com.ixtefen.sdk.android.payment.model.ScanResult
import java.util.Locale

abstract class UnsupportedPaymentMediator :
    PaymentMediatorAPI {

    /**
     * Each instance creates its own coordinator once, at construction.
     */
    override val billingAPICoordinator: BillingAPICoordinator =
            UnsupportedBillingAPICoordinator()

    private val errorMessage get() = "Disabled in payment testing mode"

    /**
     * Used by the methods whose callback is a plain Callback<T>. PurchaseCallback and
     * EventCallback take different result signatures, so those methods build the same failure
     * inline.
     */
    private fun <T> Callback<T>.returnUnsupportedError() {
        onResult(
            Result.Failure(
                CommonError.UNSUPPORTED_OPERATION.withCauseMessage(
                    errorMessage
                )
            )
        )
    }

    /**
     * No window is shown. The callback receives the failure together with default extra info, so
     * callers always get a non-null extra-info object.
     */
    override fun showEmbeddedWindow(
        activity: Activity,
        title: String,
        params: PaymentInfoRequestParams,
        callback: PaymentManager.PurchaseCallback
    ) {
        callback.onResult(
            Result.Failure(
                CommonError.UNSUPPORTED_OPERATION.withCauseMessage(
                    errorMessage
                )
            ),
            PaymentExtraInfo.default()
        )
    }

    override fun getChannelList(
        activity: Activity,
        params: PaymentInfoRequestParams,
        callback: Callback<PaymentChannelInfo>
    ) {
        callback.returnUnsupportedError()
    }

    /**
     * Fails at once without any network call, and nothing from params is used.
     */
    override fun purchase(
        activity: Activity,
        params: PurchaseRequestParams,
        callback: PaymentManager.PurchaseCallback
    ) {
        callback.onResult(
            Result.Failure(
                CommonError.UNSUPPORTED_OPERATION.withCauseMessage(
                    errorMessage
                )
            ),
            PaymentExtraInfo.default()
        )
    }

    override fun getEventsPricing(
        activity: Activity,
        params: PaymentInfoRequestParams,
        callback: Callback<PricingEventInfo>
    ) {
        callback.returnUnsupportedError()
    }

    /**
     * The failure is the same for any server and role ID.
     */
    override fun scanPurchaseInventory(
        activity: Activity,
        serverId: Long,
        roleId: Long,
        callback: Callback<ScanResult>
    ) {
        callback.returnUnsupportedError()
    }

    override fun loadEventConfigs(
        activity: Activity,
        region: String,
        activeOnly: Boolean,
        callback: Callback<List<LessIsMoreEvent>>
    ) {
        callback.returnUnsupportedError()
    }

    override fun getRebateOptions(
        activity: Activity,
        serverId: Long,
        roleId: Long,
        locale: Locale,
        rebateIds: List<String>,
        callback: Callback<List<RebateOptionItem>>
    ) {
        callback.returnUnsupportedError()
    }

    /**
     * Only onInitResult is invoked. No other EventCallback method is reached, so an event flow
     * ends at its init step.
     */
    override fun payEventInit(
        activity: Activity,
        params: PurchaseRequestParams,
        callback: PaymentManager.EventCallback
    ) {
        callback.onInitResult(
            Result.Failure(
                CommonError.UNSUPPORTED_OPERATION.withCauseMessage(
                    errorMessage
                )
            )
        )
    }

    /**
     * A null rebate card ID gets the same failure as a present one.
     */
    override fun redeem(
        activity: Activity,
        rebateCardId: Long?,
        serverId: Long,
        roleId: Long,
        callback: Callback<RedeemInfo>
    ) {
        callback.returnUnsupportedError()
    }

    override fun getAppItems(
        activity: Activity,
        serverId: Long,
        roleId: Long,
        locale: Locale,
        itemIds: List<String>,
        callback: Callback<List<AppItem>>
    ) {
        callback.returnUnsupportedError()
    }

    override fun getCountryCode(
        activity: Activity,
        callback: Callback<String>
    ) {
        callback.returnUnsupportedError()
    }

    /**
     * Returns null for every key, because this mediator never records a transaction to finish.
     */
    override fun finishTransaction(transactionKey: String): TransactionRecord.Record? {
        return null
    }
}
