/*
 * Serves the payment entry points by getting the active login token and passing each request to a
 * remote service (gopService) or a store billing service (billingService), returning a Result
 * through the caller's callback. Most methods launch a coroutine in the activity's lifecycleScope,
 * do the network work on the IO dispatcher and deliver the result on the main thread. Purchase and
 * embedded-window flows first register a transaction in transactionRecord, which returns a request
 * id; the record is later finished and its stored callback notified. Channel listing and event
 * pricing can localize prices through billingService and keep the unlocalized data if that fails.
 * Several paths then report the remaining transaction count through onTransactionFinish.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.login.getActiveToken
import com.ixtefen.sdk.android.login.obtainActiveToken
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.map
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.LocaleRegion
import com.ixtefen.sdk.android.payment.api.GopService
import com.ixtefen.sdk.android.payment.ext.filterOutRebateItems
import com.ixtefen.sdk.android.payment.ext.pickPaymentChannelByPlatformId
import com.ixtefen.sdk.android.payment.model.AppItem
import com.ixtefen.sdk.android.payment.model.EventInitResult
import com.ixtefen.sdk.android.payment.model.LessIsMoreEvent
import com.ixtefen.sdk.android.payment.model.LocalizeResult
import com.ixtefen.sdk.android.payment.model.PaymentChannel
import com.ixtefen.sdk.android.payment.model.PaymentChannelInfo
import com.ixtefen.sdk.android.payment.model.PaymentExtraInfo
import com.ixtefen.sdk.android.payment.model.PaymentInfoRequestParams
import com.ixtefen.sdk.android.payment.model.PricingEventInfo
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.RebateOptionItem
import com.ixtefen.sdk.android.payment.model.RedeemInfo
import com.ixtefen.sdk.android.payment.model.ScanResult
import com.ixtefen.sdk.android.payment.storage.PaymentCache
import com.ixtefen.sdk.android.payment.storage.RedeemCache
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Subclasses supply both services. The two caches and the transaction record are created lazily on
 * first access, and the record is built with this mediator as its argument.
 */
abstract class PaymentMediator : PaymentMediatorAPI {

	internal abstract val gopService: GopService
	abstract val billingService: BillingService

	val paymentCache: PaymentCache by lazy(::PaymentCache)
	val redeemCache: RedeemCache by lazy(::RedeemCache)

	val transactionRecord: TransactionRecord by lazy { TransactionRecord.create(this) }

	/**
	 * Passes the current number of records to billingService. It is called after a channel
	 * listing, after an inventory scan, and after a localized pricing request.
	 */
	internal fun onTransactionFinish() {
		billingService.onTransactionFinish(transactionRecord.getSize())
	}

	override val billingAPICoordinator: BillingAPICoordinator = UnsupportedBillingAPICoordinator()

	override fun showEmbeddedWindow(
		activity: Activity,
		title: String,
		params: PaymentInfoRequestParams,
		callback: PaymentManager.PurchaseCallback,
	) {
		val paymentUILauncher = PaymentModuleRegistry.paymentUILauncher

		// When no UI module is registered, the call fails at once with default extra info and no
		// transaction is started.
		if (paymentUILauncher == null) {
			val e = CommonError.UNSUPPORTED_OPERATION.withCauseMessage(
				"Payment UI module is not found",
			)
			callback.onResult(Result.Failure(e), PaymentExtraInfo.default())
			return
		}

		// The item id is passed as an empty string. The returned requestId ties the launched UI
		// back to the callback stored in the record.
		val requestId = transactionRecord
			.beginTopUpUITransaction(activity, params.serverId, params.roleId, "", callback)

		paymentUILauncher.start(activity, requestId, title, params)
	}

	override fun getChannelList(
		activity: Activity,
		params: PaymentInfoRequestParams,
		callback: Callback<PaymentChannelInfo>
	) {
		// Main.immediate runs the coroutine start without a dispatch when the caller is already on
		// the main thread. The transaction count is reported before the callback fires.
		activity.lifecycleScope.launch(Dispatchers.Main.immediate) {
			val result = getChannelListAsync(activity, params)
			onTransactionFinish()
			callback.onResult(result)
		}
	}

	private suspend fun getChannelListAsync(
		activity: Activity,
		params: PaymentInfoRequestParams
	): Result<PaymentChannelInfo> = withContext(MSDKDispatchers.IO) {
		// Without a token the request fails with INVALID_TOKEN and no network call is made.
		val token = getActiveToken()
			?: return@withContext Result.Failure(LoginError.INVALID_TOKEN)
		var result = gopService.getChannelList(token, params)
		if (result is Result.Failure) return@withContext result
		result = result as Result.Success
		// If both flags are set, filterNonRebateOptions wins and the rebate lookup is skipped.
		result = when {
			params.filterNonRebateOptions -> Result.Success(result.data.filterOutRebateItems())
			params.requireRebateCardsInfo -> updateRebateItems(token, params, result.data)
			else -> result
		}

		var localize = LocalizeResult.NOT_SPECIFIED
		// Localization is skipped when the rebate lookup has already turned the result into a
		// Failure.
		if (result is Result.Success && params.localizeProductPrice) {
			val localizeResult = billingService.localizeProductPrice(activity, result.data)
			// keep the unlocalized channels when localization fails
			if (localizeResult is Result.Success) result = localizeResult
			localize = LocalizeResult.create((localizeResult is Result.Success))
		}

		if (result is Result.Failure) return@withContext result

		// Channels with no items are dropped. For example, if one of two channels has an empty
		// item list, only the other is kept; if every channel is empty, the call fails with
		// PAYMENT_CHANNEL_NOT_FOUND.
		val filteredChannelList = (result as Result.Success).data.filter { it.items.isNotEmpty() }
		if (filteredChannelList.isEmpty()) {
			return@withContext Result.Failure(PaymentError.Platform.PAYMENT_CHANNEL_NOT_FOUND)
		}

		Result.Success(PaymentChannelInfo(params, filteredChannelList, localize))
	}

	private suspend fun updateRebateItems(
		token: AuthToken,
		params: PaymentInfoRequestParams,
		channels: List<PaymentChannel>
	): Result<List<PaymentChannel>> {
		val serverId = params.serverId
		val roleId = params.roleId
		val locale = params.locale
		// Collects the rebate card ids of all items across all channels, skips 0 and keeps
		// duplicates. For example, items with ids 0, 12 and 12 produce ["12", "12"].
		val rebateIds = channels
			.asSequence()
			.flatMap { it.items }
			.filter { it.rebateCardId != 0L }
			.map { it.rebateCardId.toString() }
			.toList()

		// With no rebate cards, no request is sent and the channels are returned unchanged.
		if (rebateIds.isEmpty()) return Result.Success(channels)

		return when (val result = gopService.getRebateOptionsAsync(token, serverId, roleId, locale, rebateIds)) {
			is Result.Success -> {
				// An item whose rebateCardId matches a returned option takes that option's name;
				// other items are left as they are. If the rebate request fails, the whole channel
				// list fails.
				val rebateItems = result.data.associateBy { it.id }
				Result.Success(channels.map { channel ->
					channel.copy(items = channel.items.map { denomination ->
						val rebateItem = rebateItems[denomination.rebateCardId]
						if (rebateItem != null) {
							denomination.copy(name = rebateItem.info.name)
						} else {
							denomination
						}
					})
				})
			}

			is Result.Failure -> result
		}
	}

	override fun purchase(
		activity: Activity,
		params: PurchaseRequestParams,
		callback: PaymentManager.PurchaseCallback
	) {
		activity.lifecycleScope.launch(context = Dispatchers.Main.immediate) {
			// The item id is checked before the token is fetched.
			if (params.itemId.isEmpty()) {
				val e = CommonError.INVALID_PARAMETERS.withCauseMessage("itemId is empty")
				callback.onResult(Result.Failure(e), PaymentExtraInfo.default())
				return@launch
			}

			val token = getActiveToken()
			if (token == null) {
				callback.onResult(
					Result.Failure(LoginError.INVALID_TOKEN),
					PaymentExtraInfo.default()
				)
				return@launch
			}

			transactionRecord.updateLastUserInfo(params.serverId, params.roleId)

			// Starting the transaction can itself fail. In that case the callback gets the failure
			// and billing is never called.
			val transactionResult = transactionRecord.beginPurchaseTransaction(
				activity,
				params.serverId,
				params.roleId,
				params.itemId,
				callback
			)
			if (transactionResult is Result.Failure) {
				callback.onResult(transactionResult, PaymentExtraInfo.default())
				return@launch
			}
			val requestId = (transactionResult as Result.Success).data

			val purchaseResult = billingService.purchase(activity, requestId, token, params, callback)
			// On failure, any event tied to the request may be cancelled, and the transaction is
			// finished so its stored callback hears the error. On success this method does not
			// call the callback itself.
			if (purchaseResult is Result.Failure) {
				gopService.cancelEventIfNecessary(token, params, purchaseResult.error)
				transactionRecord.finishTransaction(requestId)?.notifyCallback(purchaseResult)
			}
		}
	}

	override fun getEventsPricing(
		activity: Activity,
		params: PaymentInfoRequestParams,
		callback: Callback<PricingEventInfo>
	) {
		activity.lifecycleScope.launch(context = Dispatchers.Main.immediate) {
			val result = getEventsPricingAsync(activity, params)
			callback.onResult(result)
		}
	}

	private suspend fun getEventsPricingAsync(
		activity: Activity,
		params: PaymentInfoRequestParams,
	): Result<PricingEventInfo> = withContext(MSDKDispatchers.IO) {
		// Unlike getActiveToken, obtainActiveToken returns a Result, so its failure is passed on
		// directly.
		val result = when (val tokenResult = obtainActiveToken()) {
			is Result.Success -> gopService.getEventsPricing(tokenResult.data, params)
			is Result.Failure -> tokenResult
		}

		if (result is Result.Failure) return@withContext result

		val pricing = (result as Result.Success).data
		var channelList = pricing.toPaymentChannelList()
		if (channelList.isEmpty()) {
			return@withContext Result.Failure(PaymentError.Platform.PAYMENT_CHANNEL_NOT_FOUND)
		}

		var localize = LocalizeResult.NOT_SPECIFIED
		if (params.localizeProductPrice) {
			val localizeResult = billingService.localizeProductPrice(activity, channelList)
			if (localizeResult is Result.Success) {
				channelList = localizeResult.data
			}
			localize = LocalizeResult.create(success = localizeResult is Result.Success)
		}

		// If no channel matches the platform, the call still succeeds, with an empty denomination
		// list and the pricing events.
		val channel = (channelList.pickPaymentChannelByPlatformId() as? Result.Success)?.data
		val eventInfo = Result.Success(
			PricingEventInfo(
				denomination = channel?.items ?: emptyList(),
				events = pricing.pricingEvents,
				localizeResult = localize,
			)
		)

		// The transaction count is reported only when localization was requested and the resulting
		// list is not empty.
		if (params.localizeProductPrice && channelList.isNotEmpty()) onTransactionFinish()
		eventInfo
	}

	override fun scanPurchaseInventory(
		activity: Activity,
		serverId: Long,
		roleId: Long,
		callback: Callback<ScanResult>
	) {
		// The work runs on IO, then switches to Main for the count report and the callback.
		activity.lifecycleScope.launch(MSDKDispatchers.IO) {
			val result = when (val tokenResult = obtainActiveToken()) {
				is Result.Success -> {
					// The last user info is updated only after a token is obtained.
					transactionRecord.updateLastUserInfo(serverId, roleId)
					billingService.scanPurchaseInventory(activity, tokenResult.data)
				}
				is Result.Failure -> tokenResult
			}
			withContext(Dispatchers.Main) {
				onTransactionFinish()
				callback.onResult(result)
			}
		}
	}

	override fun loadEventConfigs(
		activity: Activity,
		region: String,
		activeOnly: Boolean,
		callback: Callback<List<LessIsMoreEvent>>
	) {
		activity.lifecycleScope.launch(MSDKDispatchers.IO) {
			val result = when (val tokenResult = obtainActiveToken()) {
				is Result.Success -> gopService.loadEventConfigs(LocaleRegion.normalizedRegion(region), activeOnly)
				is Result.Failure -> tokenResult
			}
			withContext(Dispatchers.Main) {
				callback.onResult(result)
			}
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
		activity.lifecycleScope.launch(MSDKDispatchers.IO) {
			val result = when (val tokenResult = obtainActiveToken()) {
				is Result.Success -> gopService.getRebateOptionsAsync(tokenResult.data, serverId, roleId, locale, rebateIds)
				is Result.Failure -> tokenResult
			}
			withContext(Dispatchers.Main) {
				callback.onResult(result)
			}
		}
	}

	override fun payEventInit(
		activity: Activity,
		params: PurchaseRequestParams,
		callback: PaymentManager.EventCallback
	) {
		activity.lifecycleScope.launch(Dispatchers.Main.immediate) {
			// Both itemId and eventId must be non-empty before any network call is made.
			if (params.itemId.isEmpty()) {
				val err = CommonError.INVALID_PARAMETERS.withCauseMessage("itemId is empty")
				callback.onInitResult(Result.Failure(err))
				return@launch
			}

			if (params.eventId.isEmpty()) {
				val err = CommonError.INVALID_PARAMETERS.withCauseMessage("eventId is empty")
				callback.onInitResult(Result.Failure(err))
				return@launch
			}

			val initResult = when (val tokenResult = obtainActiveToken()) {
				is Result.Success -> withContext(MSDKDispatchers.IO) {
					gopService.payEventInit(tokenResult.data, params)
				}
				is Result.Failure -> tokenResult
			}

			if (initResult is Result.Failure) {
				callback.onInitResult(initResult)
				return@launch
			}

			val response = (initResult as Result.Success).data
			// The init result is delivered before the purchase starts. The same callback then
			// receives the purchase outcome, with the event transaction id carried in the rebuilt
			// params.
			callback.onInitResult(Result.Success(EventInitResult(response)))

			val builder = params.newBuilder()
			builder.eventTxnId = response.eventTransactionId

			// purchase launches its own coroutine, so this coroutine finishes without waiting for
			// the purchase to complete.
			purchase(activity, builder.build(), callback)
		}
	}

	override fun redeem(
		activity: Activity,
		rebateCardId: Long?,
		serverId: Long,
		roleId: Long,
		callback: Callback<RedeemInfo>
	) {
		activity.lifecycleScope.launch(MSDKDispatchers.IO) {
			// The server and role ids are sent as strings, and a successful response is wrapped
			// into RedeemInfo.
			val result = when (val tokenResult = obtainActiveToken()) {
				is Result.Success -> gopService.redeem(
					tokenResult.data,
					serverId = serverId.toString(),
					roleId.toString(),
					rebateCardId,
				).map(::RedeemInfo)
				is Result.Failure -> tokenResult
			}
			withContext(Dispatchers.Main) {
				callback.onResult(result)
			}
		}
	}

	override fun getAppItems(
		activity: Activity,
		serverId: Long,
		roleId: Long,
		locale: Locale,
		itemIds: List<String>,
		callback: Callback<List<AppItem>>,
	) {
		// The coroutine starts on Main, switches to IO only for the token and the service call,
		// and returns to Main for the callback.
		activity.lifecycleScope.launch(Dispatchers.Main) {
			val result = withContext(MSDKDispatchers.IO) {
				when (val tokenResult = obtainActiveToken()) {
					is Result.Success -> gopService.getAppItemsAsync(tokenResult.data, serverId, roleId, locale, itemIds)
					is Result.Failure -> tokenResult
				}
			}
			callback.onResult(result)
		}
	}

	override fun getCountryCode(
		activity: Activity,
		callback: Callback<String>,
	) {
		// No dispatcher is given, so the coroutine runs in the context that lifecycleScope
		// supplies.
		activity.lifecycleScope.launch {
			val result = billingService.getCountryCode()
			callback.onResult(result)
		}
	}

	/**
	 * Uses the same lookup that purchase uses to get the record whose callback it notifies after a
	 * failed purchase.
	 */
	override fun finishTransaction(transactionKey: String): TransactionRecord.Record? =
		transactionRecord.finishTransaction(transactionKey)
}
