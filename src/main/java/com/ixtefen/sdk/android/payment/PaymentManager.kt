package com.ixtefen.sdk.android.payment

import android.app.Activity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.payment.model.AppItem
import com.ixtefen.sdk.android.payment.model.EventInitResult
import com.ixtefen.sdk.android.payment.model.LessIsMoreEvent
import com.ixtefen.sdk.android.payment.model.PaymentChannelInfo
import com.ixtefen.sdk.android.payment.model.PaymentExtraInfo
import com.ixtefen.sdk.android.payment.model.PaymentInfoRequestParams
import com.ixtefen.sdk.android.payment.model.PricingEventInfo
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.RebateOptionItem
import com.ixtefen.sdk.android.payment.model.RedeemInfo
import com.ixtefen.sdk.android.payment.model.ScanResult
import com.ixtefen.sdk.android.payment.model.TransactionInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * The main class for payment functionality.
 */
object PaymentManager {

    /**
     * Callback for handling the purchase result.
     */
    fun interface PurchaseCallback {
        fun onResult(
            result: Result<TransactionInfo>,
            extra: PaymentExtraInfo,
        )
    }

    /**
     * Event payments report the init step through onInitResult and the purchase outcome through
     * the inherited onResult.
     */
    interface EventCallback : PurchaseCallback {
        fun onInitResult(result: Result<EventInitResult>)
    }

    /**
     * Get payment channels list.
     *
     * @param activity The activity to be used.
     * @param params The init params to request payment channel list.
     * @param callback The callback for the result.
     */
    @JvmStatic
    fun getChannelList(
        activity: Activity,
        params: PaymentInfoRequestParams,
        callback: Callback<PaymentChannelInfo>
    ) {
        obtainMediator(activity, callback)?.getChannelList(activity, params, callback)
    }

    /**
     * Show the payment purchase page.
     *
     * @param activity The activity to be used.
     * @param virtualCurrencyName The virtual currency name to be shown on page.
     * @param params The init params to request payment channel list.
     * @param callback The callback for the purchase result.
     */
    @JvmStatic
    fun showPurchasePage(
        activity: Activity,
        virtualCurrencyName: String,
        params: PaymentInfoRequestParams,
        callback: PurchaseCallback,
    ) {
        // virtualCurrencyName is passed as the mediator's title parameter.
        obtainMediator(activity, callback)?.showEmbeddedWindow(activity, virtualCurrencyName, params, callback)
    }

    /**
     * Purchase a product.
     *
     * @param activity The activity to be used.
     * @param params The request params for unified purchase request.
     * @param callback The callback for the purchase result.
     */
    @JvmStatic
    fun purchase(
        activity: Activity,
        params: PurchaseRequestParams,
        callback: PurchaseCallback,
    ) {
        obtainMediator(activity, callback)?.purchase(activity, params, callback)
    }

    /**
     * Get events pricing info.
     *
     * @param activity The activity to be used.
     * @param params The request params for getting pricing events info.
     */
    @JvmStatic
    fun getEventsPricing(
        activity: Activity,
        params: PaymentInfoRequestParams,
        callback: Callback<PricingEventInfo>
    ) {
        obtainMediator(activity, callback)?.getEventsPricing(activity, params, callback)
    }

    /**
     * Scan the user's purchase inventory.
     *
     * @param activity The activity to be used.
     * @param serverId The server id to be used.
     * @param roleId The role id to be used.
     * @param callback The callback for the result.
     */
    @JvmStatic
    fun scanPurchaseInventory(
        activity: Activity,
        serverId: Long,
        roleId: Long,
        callback: Callback<ScanResult>
    ) {
        obtainMediator(activity, callback)?.scanPurchaseInventory(activity, serverId, roleId, callback)
    }

    /**
     * Initialize event payment session
     *
     * @param activity The activity to be used.
     * @param params The request params for event init payment.
     * @param callback The callback to be used.
     */
    @JvmStatic
    fun payEventInit(
        activity: Activity,
        params: PurchaseRequestParams,
        callback: EventCallback
    ) {
        // Resolved here instead of through obtainMediator so that a lookup failure reaches
        // onInitResult rather than onResult.
        val mediator = PaymentModuleRegistry.getPaymentMediator()
        if (mediator is Result.Success) {
            mediator.data.payEventInit(activity, params, callback)
        } else {
            // Unlike the other entry points, this failure is delivered at once on the calling
            // thread, not launched on the activity's lifecycleScope.
            callback.onInitResult(mediator as Result.Failure)
        }
    }

    /**
     * Use All unused rebate card of the user
     *
     * @param serverId The server id to be used.
     * @param roleId The role id to be used.
     * @param callback The callback for the result.
     */
    @JvmStatic
    fun redeemAll(
        activity: Activity,
        serverId: Long,
        roleId: Long,
        callback: Callback<RedeemInfo>,
    ) {
        // A null card id asks the mediator to redeem every unused rebate card. redeem, by
        // contrast, requires a positive id.
        obtainMediator(activity, callback)?.redeem(activity, null, serverId, roleId, callback)
    }

    /**
     * Use the single rebate card of the user
     *
     * @param rebateCardId The rebate card id to be used.
     * @param serverId The server id to be used.
     * @param roleId The role id to be used.
     * @param callback The callback for the result.
     */
    @JvmStatic
    fun redeem(
        activity: Activity,
        rebateCardId: Long,
        serverId: Long,
        roleId: Long,
        callback: Callback<RedeemInfo>,
    ) {
        // Zero and negative ids are rejected before the mediator is looked up, so NON_REBATE_ITEMS
        // and ALL_ITEMS are never accepted as a card id.
        if (rebateCardId <= 0) {
            // Reported the same way as a mediator failure: on the main thread, and inline when the
            // caller is already on it.
            activity.lifecycleScope.launch(Dispatchers.Main.immediate) {
                callback.onResult(
                    Result.Failure(
                        CommonError.INVALID_PARAMETERS.withCauseMessage(
                            "rebateCardId must be greater than 0"
                        )
                    )
                )
            }
            return
        }
        obtainMediator(activity, callback)?.redeem(activity, rebateCardId, serverId, roleId, callback)
    }

    /**
     * Get the app items info by item ids.
     *
     * @param activity The activity to be used.
     * @param serverId The server id to be used.
     * @param roleId The role id to be used.
     * @param itemIds The item ids to be used.
     * @param callback The callback for the result.
     */
    @JvmStatic
    fun getAppItems(
        activity: Activity,
        serverId: Long,
        roleId: Long,
        locale: Locale,
        itemIds: List<String>,
        callback: Callback<List<AppItem>>,
    ) {
        obtainMediator(activity, callback)?.getAppItems(activity, serverId, roleId, locale, itemIds, callback)
    }

    /**
     * Get country code for the user.
     *
     * @param activity The activity to be used.
     * @param callback The callback for the result.
     */
    @JvmStatic
    fun getPaymentCountryCode(
        activity: Activity,
        callback: Callback<String>,
    ) {
        obtainMediator(activity, callback)?.getCountryCode(activity, callback)
    }

    /**
     * Load the user's event configs.
     *
     * @param activity The activity to be used.
     * @param region The region to be used.
     * @param activeOnly If only load active event.
     * @param callback The callback for the result.
     */
    @JvmStatic
    @JvmOverloads
    fun loadEventConfigs(
        activity: Activity,
        region: String = "",
        activeOnly: Boolean,
        callback: Callback<List<LessIsMoreEvent>>,
    ) {
        obtainMediator(activity, callback)?.loadEventConfigs(activity, region, activeOnly, callback)
    }

    /**
     * Get eligible rebate options for the user given the rebate group ids.
     *
     * @param activity The activity to be used.
     * @param serverId The server id to be used.
     * @param roleId The role id to be used.
     * @param rebateIds The rebate group Ids to be used.
     * @param callback The callback for the result.
     */
    @JvmStatic
    fun getRebateOptions(
        activity: Activity,
        serverId: Long,
        roleId: Long,
        locale: Locale,
        rebateIds: List<String>,
        callback: Callback<List<RebateOptionItem>>,
    ) {
        obtainMediator(activity, callback)?.getRebateOptions(activity, serverId, roleId, locale, rebateIds, callback)
    }

    /**
     * Set this property to true with TestChannel added,
     * then the SDK will direct to test purchase flow
     *
     * @param enable If test channel enabled
     */
    @JvmStatic
    fun setTestChannel(enable: Boolean) {
        // Takes effect on the next mediator lookup, which drops a cached mediator whose test mode
        // no longer matches.
        PaymentModuleRegistry.isTestChannel = enable
    }

    /**
     * Get current test channel mode
     */
    @JvmStatic
    fun isTestChannelEnabled() = PaymentModuleRegistry.isTestChannel

    /**
     * Resolves the mediator for calls that take a PurchaseCallback. On failure the error is
     * reported with PaymentExtraInfo.default() and null is returned, so the caller's ?. call is
     * skipped and the callback fires only once.
     */
    private fun obtainMediator(
        activity: Activity,
        callback: PurchaseCallback
    ): PaymentMediatorAPI? {
        val mediator = PaymentModuleRegistry.getPaymentMediator()
        return when (mediator) {
            is Result.Success -> mediator.data
            is Result.Failure -> {
                // Main.immediate runs the callback inline when already on the main thread, and
                // posts it there otherwise.
                activity.lifecycleScope.launch(Dispatchers.Main.immediate) {
                    callback.onResult(
                        mediator,
                        PaymentExtraInfo.default()
                    )
                }
                null
            }
        }
    }

    /**
     * Same contract as the PurchaseCallback overload, for plain Callback results. On failure only
     * the error is passed.
     */
    private fun <R> obtainMediator(
        activity: Activity,
        callback: Callback<R>
    ): PaymentMediatorAPI? {
        val mediator = PaymentModuleRegistry.getPaymentMediator()
        return when (mediator) {
            is Result.Success -> mediator.data
            is Result.Failure -> {
                activity.lifecycleScope.launch(Dispatchers.Main.immediate) {
                    callback.onResult(mediator)
                }
                null
            }
        }
    }

    /**
     * Both values are zero or below, so redeem rejects either one as a rebateCardId.
     */
    const val NON_REBATE_ITEMS: Long = 0L
    const val ALL_ITEMS: Long = -1L
}
