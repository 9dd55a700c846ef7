/*
 * Implements payment operations for a dummy channel on top of UnsupportedPaymentMediator. Most
 * operations launch a coroutine in the activity's lifecycleScope, get the active auth token, call
 * GopPaymentRepository or DummyPaymentAPI, and pass a Result to the caller's callback. A token
 * failure is passed on unchanged as the callback's result. showEmbeddedWindow stores a
 * TransactionRecord in an in-memory map under a random key, and finishTransaction later removes
 * it. payEventInit reports its init result, then hands off to purchase with the event transaction
 * id added to the parameters.
 */
package com.ixtefen.sdk.android.payment.dummy

import android.app.Activity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.AccountManagerInternal
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.obtainActiveToken
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.payment.PaymentError
import com.ixtefen.sdk.android.payment.PaymentManager
import com.ixtefen.sdk.android.payment.PaymentModuleRegistry
import com.ixtefen.sdk.android.payment.TransactionRecord
import com.ixtefen.sdk.android.payment.api.GopPaymentRepository
import com.ixtefen.sdk.android.payment.api.response.EventInitResponse
import com.ixtefen.sdk.android.payment.model.EventInitResult
import com.ixtefen.sdk.android.payment.model.InternalPaymentInfoRequestParams
import com.ixtefen.sdk.android.payment.model.InternalPurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.LocalizeResult
import com.ixtefen.sdk.android.payment.model.PaymentChannelInfo
import com.ixtefen.sdk.android.payment.model.PaymentExtraInfo
import com.ixtefen.sdk.android.payment.model.PaymentInfoRequestParams
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.RebateOptionItem
import com.ixtefen.sdk.android.payment.model.ScanResult
import com.ixtefen.sdk.android.payment.model.TransactionInfo
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DummyPaymentMediator : UnsupportedPaymentMediator() {

    /**
     * Records are added only by showEmbeddedWindow and removed only by finishTransaction, so an
     * entry whose key is never finished stays in the map for the life of this mediator.
     */
    private val transactionMap = mutableMapOf<String, TransactionRecord.Record>()

    override fun showEmbeddedWindow(
        activity: Activity,
        title: String,
        params: PaymentInfoRequestParams,
        callback: PaymentManager.PurchaseCallback
    ) {
        activity.lifecycleScope.launch {
            val uiLauncher = PaymentModuleRegistry.paymentUILauncher
            // Without a registered UI launcher the call fails with UNSUPPORTED_OPERATION and
            // default extra info, and no record is stored, so finishTransaction has nothing to
            // return for this attempt.
            if (uiLauncher == null) {
                val error =
                    CommonError.UNSUPPORTED_OPERATION.withCauseMessage("Payment UI module is not found")
                callback.onResult(Result.Failure(error), PaymentExtraInfo.default())
                return@launch
            }
            val transactionKey = UUID.randomUUID().toString()
            // The record is stored before the UI starts, so it can already be looked up by key
            // when the UI module calls back into finishTransaction.
            transactionMap[transactionKey] =
                TransactionRecord.Record(
                    activity,
                    transactionKey,
                    "",
                    params.serverId,
                    params.roleId,
                    callback
                )
            // The launcher receives only the key, not the callback; the callback is reached
            // through the record that finishTransaction returns.
            uiLauncher.start(
                activity = activity,
                transactionKey = transactionKey,
                title = title,
                params = params
            )
        }
    }

    override fun getChannelList(
        activity: Activity,
        params: PaymentInfoRequestParams,
        callback: Callback<PaymentChannelInfo>
    ) {
        activity.lifecycleScope.launch(Dispatchers.Main) {
            // A token failure becomes the channel-list result directly, so the repository is never
            // called without a token.
            val channelListResult = when (val tokenResult = obtainActiveToken()) {
                is Result.Success -> GopPaymentRepository().getChannelListAsync(
                    tokenResult.data,
                    InternalPaymentInfoRequestParams.forDummyChannel(params)
                )
                is Result.Failure -> tokenResult
            }
            val channelInfoResult: Result<PaymentChannelInfo> = when (channelListResult) {
                is Result.Success -> {
                    // Channels without any items are not offered
                    val filteredChannelInfo = channelListResult.data.filter { it.items.isNotEmpty() }
                    // For example, if three channels come back and two have no items, one channel
                    // is offered. If all three are empty, the caller gets
                    // PAYMENT_CHANNEL_NOT_FOUND instead of an empty success.
                    if (filteredChannelInfo.isEmpty()) {
                        Result.Failure(PaymentError.Platform.PAYMENT_CHANNEL_NOT_FOUND)
                    } else
                        Result.Success(
                            PaymentChannelInfo(
                                params,
                                filteredChannelInfo,
                                LocalizeResult.NOT_SPECIFIED
                            )
                        )
                }
                is Result.Failure -> channelListResult
            }
            callback.onResult(channelInfoResult)
        }
    }

    override fun getRebateOptions(
        activity: Activity,
        serverId: Long,
        roleId: Long,
        locale: Locale,
        rebateIds: List<String>,
        callback: Callback<List<RebateOptionItem>>
    ) {
        // The token lookup and repository call run on MSDKDispatchers.IO, and the callback is
        // switched to Main below.
        activity.lifecycleScope.launch(MSDKDispatchers.IO) {
            val rebateResult: Result<List<RebateOptionItem>> = when (val tokenResult = obtainActiveToken()) {
                is Result.Success -> GopPaymentRepository().getRebateOptionsAsync(
                    tokenResult.data,
                    serverId,
                    roleId,
                    locale,
                    rebateIds
                )
                is Result.Failure -> tokenResult
            }
            withContext(Dispatchers.Main) {
                callback.onResult(rebateResult)
            }
        }
    }
    override fun payEventInit(
        activity: Activity,
        params: PurchaseRequestParams,
        callback: PaymentManager.EventCallback
    ) {
        // The coroutine starts on Main.immediate, and only the repository call is moved to IO, so
        // both callbacks run on Main.
        activity.lifecycleScope.launch(Dispatchers.Main.immediate) {
            val eventInitResult: Result<EventInitResponse> = when (val tokenResult = obtainActiveToken()) {
                is Result.Success -> withContext(MSDKDispatchers.IO) {
                    GopPaymentRepository().payEventInitAsync(
                        tokenResult.data,
                        InternalPurchaseRequestParams.forDummyChannel(params),
                    )
                }
                is Result.Failure -> tokenResult
            }
            if (eventInitResult is Result.Failure) {
                callback.onInitResult(eventInitResult)
                return@launch
            }
            // The cast holds because the Failure case has already returned above.
            val data = (eventInitResult as Result.Success<EventInitResponse>).data
            // The init result is reported before the purchase begins. The same callback then gets
            // the final purchase result through purchase, so the caller sees two results for one
            // event.
            callback.onInitResult(Result.Success(EventInitResult(data)))
            // The purchase uses the caller's params rebuilt with the event transaction id returned
            // by the init response.
            val purchaseParams = params.newBuilder().apply {
                eventTxnId = data.eventTransactionId
            }.build()
            // purchase launches its own coroutine, so this one ends right after the call and does
            // not wait for the purchase result.
            purchase(activity, purchaseParams, callback)
        }
    }

    override fun finishTransaction(transactionKey: String): TransactionRecord.Record? {
        // Returns null for an unknown key, and also for a second call with the same key, because
        // the first call has already removed the entry.
        return transactionMap.remove(transactionKey)
    }

    /**
     * On success it returns the same token it was given, so purchase can go straight on to commit
     * with it.
     */
    private suspend fun checkEligibility(
        params: PurchaseRequestParams,
        activity: Activity,
        token: AuthToken
    ): Result<AuthToken> {
        // The guest UID, if any, is sent as the uid alongside the token.
        val guestUID = AccountManagerInternal.getGuestUIDIfLogin()
        val eligibilityResult = GopPaymentRepository().requestPurchaseEligibilityAsync(
            token = token,
            uid = guestUID,
            params = InternalPurchaseRequestParams.forDummyChannel(params),
            priceCurrencyCode = "",
            productId = params.itemId,
            topupLimit = params.topupLimit
        )
        return when (eligibilityResult) {
            is Result.Success -> {
                if (eligibilityResult.data.eligible) {
                    Result.Success(token)
                } else {
                    // The currency in the message is always blank because the request above passes
                    // an empty priceCurrencyCode.
                    val msg =
                        "Payment not allowed in region: ${params.region}, currency: , reason: ${eligibilityResult.data.reason}"
                    val error = PaymentError.PAYMENT_NOT_ELIGIBLE.withCauseMessage(msg)
                    Result.Failure(error)
                }
            }
            is Result.Failure -> eligibilityResult
        }
    }

    override fun purchase(
        activity: Activity,
        params: PurchaseRequestParams,
        callback: PaymentManager.PurchaseCallback
    ) {
        activity.lifecycleScope.launch(Dispatchers.Main) {
            val tokenResult: Result<AuthToken> = when (val activeToken = obtainActiveToken()) {
                is Result.Success -> {
                    // An empty region skips the eligibility request altogether and uses the active
                    // token as is.
                    if (params.region.length <= 0) {
                        Logger.d("region param is empty, skipping eligibility check")
                        Result.Success(activeToken.data)
                    } else {
                        checkEligibility(
                            params = params,
                            activity = activity,
                            token = activeToken.data
                        )
                    }
                }
                is Result.Failure -> activeToken
            }
            // The commit runs only if the token lookup succeeded and, when a region is set, the
            // eligibility check also passed. Otherwise the earlier failure is reported unchanged.
            val commitResult = when (tokenResult) {
                is Result.Success -> DummyPaymentAPI.commit(tokenResult.data, params)
                is Result.Failure -> tokenResult
            }
            val commitResultTxnInfo: Result<TransactionInfo> = when (commitResult) {
                is Result.Success -> Result.Success(TransactionInfo(1, commitResult.data))
                is Result.Failure -> commitResult
            }
            callback.onResult(commitResultTxnInfo, PaymentExtraInfo())
        }
    }

    override fun scanPurchaseInventory(
        activity: Activity,
        serverId: Long,
        roleId: Long,
        callback: Callback<ScanResult>
    ) {
        // Answers at once on the calling thread with empty succeeded and failed lists, without a
        // network call or a token lookup.
        callback.onResult(
            Result.Success(
                ScanResult(
                    succeedPurchases = listOf(),
                    failedPurchases = listOf()
                )
            )
        )
    }
}
