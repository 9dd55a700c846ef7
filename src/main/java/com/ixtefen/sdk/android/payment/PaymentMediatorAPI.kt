/*
 * Declares the internal contract behind PaymentManager's public calls, which forwards each call to
 * the implementation chosen by PaymentModuleRegistry. Every method except finishTransaction
 * returns Unit and reports its outcome only through the callback it receives. finishTransaction
 * instead answers synchronously, and billingAPICoordinator exposes a shared coordinator object.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.payment.model.AppItem
import com.ixtefen.sdk.android.payment.model.LessIsMoreEvent
import com.ixtefen.sdk.android.payment.model.PaymentChannelInfo
import com.ixtefen.sdk.android.payment.model.PaymentInfoRequestParams
import com.ixtefen.sdk.android.payment.model.PricingEventInfo
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.RebateOptionItem
import com.ixtefen.sdk.android.payment.model.RedeemInfo
import com.ixtefen.sdk.android.payment.model.ScanResult
import java.util.Locale

internal interface PaymentMediatorAPI {
    fun getChannelList(
        activity: Activity,
        params: PaymentInfoRequestParams,
        callback: Callback<PaymentChannelInfo>,
    )

    fun purchase(
        activity: Activity,
        params: PurchaseRequestParams,
        callback: PaymentManager.PurchaseCallback,
    )

    fun getEventsPricing(
        activity: Activity,
        params: PaymentInfoRequestParams,
        callback: Callback<PricingEventInfo>,
    )

    fun scanPurchaseInventory(
        activity: Activity,
        serverId: Long,
        roleId: Long,
        callback: Callback<ScanResult>,
    )

    /**
     * The callback is an EventCallback, so an implementation can report the session start through
     * onInitResult and a later purchase outcome through onResult.
     */
    fun payEventInit(
        activity: Activity,
        params: PurchaseRequestParams,
        callback: PaymentManager.EventCallback,
    )

    /**
     * A null rebateCardId comes from PaymentManager.redeemAll and means every unused card.
     * PaymentManager.redeem only passes a non-null id after it has rejected values of 0 or below.
     */
    fun redeem(
        activity: Activity,
        rebateCardId: Long?,
        serverId: Long,
        roleId: Long,
        callback: Callback<RedeemInfo>,
    )

    fun getAppItems(
        activity: Activity,
        serverId: Long,
        roleId: Long,
        locale: Locale,
        itemIds: List<String>,
        callback: Callback<List<AppItem>>,
    )

    fun getCountryCode(
        activity: Activity,
        callback: Callback<String>,
    )

    fun loadEventConfigs(
        activity: Activity,
        region: String,
        activeOnly: Boolean,
        callback: Callback<List<LessIsMoreEvent>>,
    )

    fun getRebateOptions(
        activity: Activity,
        serverId: Long,
        roleId: Long,
        locale: Locale,
        rebateIds: List<String>,
        callback: Callback<List<RebateOptionItem>>,
    )

    /**
     * The title argument receives the virtualCurrencyName that PaymentManager.showPurchasePage was
     * given.
     */
    fun showEmbeddedWindow(
        activity: Activity,
        title: String,
        params: PaymentInfoRequestParams,
        callback: PaymentManager.PurchaseCallback
    )

    /**
     * This answers synchronously, unlike the callback-based methods. Its result is nullable, so
     * callers must handle a null record.
     */
    fun finishTransaction(transactionKey: String): TransactionRecord.Record?

    val billingAPICoordinator: BillingAPICoordinator
}
