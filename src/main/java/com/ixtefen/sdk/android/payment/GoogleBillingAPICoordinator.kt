/*
 * Adapts the billing API for callers that pass an integer product type and want JSON strings back.
 * A product query maps the type to a Google product type, remembers the first product returned and
 * gives it back as pretty-printed JSON. Launching the billing flow reuses that remembered product.
 * This coordinator is also handed to its own billing API as the purchases listener, so purchase
 * updates return through onPurchasesUpdated and reach the inherited listener as a response code
 * plus product ids.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.toJsonOrEmpty
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.gson.GsonFactory
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.payment.model.Product

class GoogleBillingAPICoordinator : BillingAPICoordinator(), PurchasesUpdatedListener {
    private val billingAPI: GoogleBillingAPI = GoogleBillingAPI(this)
    private var product: Product? = null

    override suspend fun queryProductDetailsWithType(
        type: Int,
        productIds: List<String>,
    ): Result<String> {
        // Only 0 selects one-time products; every other value, such as 1 or 2, selects
        // subscriptions.
        val billingClientSkuType = when (type) {
            0 -> BillingClient.ProductType.INAPP
            else -> BillingClient.ProductType.SUBS
        }
        return when (val queryResult = billingAPI.queryProductDetailsWithType(
            billingClientSkuType,
            productIds
        )) {
            is Result.Success -> {
                // An empty result keeps the previously queried product
                val queriedProduct = queryResult.data.firstOrNull()
                if (queriedProduct != null) {
                    product = queriedProduct
                }
                Result.Success(GsonFactory.prettyGson.toJsonOrEmpty(queriedProduct))
            }
            is Result.Failure -> queryResult
        }
    }

    override suspend fun launchBillingFlow(
        activity: Activity,
        accountId: String,
        serverId: Long,
        roleId: Long,
        isOfferPersonalized: Boolean,
    ): Result<String> {
        // A product query must have stored a product first; otherwise this fails with
        // UNSUPPORTED_OPERATION and nothing is launched.
        return product?.let {
            billingAPI.launchBillingFlow(
                activity, accountId, it, serverId, roleId, isOfferPersonalized
            )
        } ?: Result.Failure(
            CommonError.UNSUPPORTED_OPERATION.withCauseMessage("query product first")
        )
    }

    override fun onPurchasesUpdated(
        result: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        // A null purchase list becomes an empty list, and a purchase with no product id
        // contributes an empty string. If no listener is set, the update is dropped.
        listener?.onPurchasesUpdated(
            result.responseCode,
            purchases.orEmpty().map { it.products.firstOrNull().orEmpty() }
        )
    }
}
