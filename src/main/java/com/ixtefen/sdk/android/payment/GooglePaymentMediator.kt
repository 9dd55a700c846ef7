/*
 * Supplies the Google implementations of the payment services. The billing service and server
 * service are created lazily and receive this mediator, while the billing coordinator is created
 * together with it. commitPaymentInfo forwards a purchase commit to the server service; its cast
 * relies on the lazy initializer here creating a GoogleGopService.
 */
package com.ixtefen.sdk.android.payment

import com.android.billingclient.api.Purchase
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.payment.api.GoogleGopService
import com.ixtefen.sdk.android.payment.api.GopService
import com.ixtefen.sdk.android.payment.api.response.CommitPaymentResponse

class GooglePaymentMediator : PaymentMediator() {
    override val billingService: BillingService by lazy {
        GoogleBillingService.create(this)
    }
    override val gopService: GopService by lazy {
        GoogleGopService.create(this)
    }
    override val billingAPICoordinator: BillingAPICoordinator = GoogleBillingAPICoordinator()

    suspend fun commitPaymentInfo(
        token: AuthToken,
        serverId: String,
        roleId: String,
        purchase: Purchase,
        currency: String,
        region: String,
        priceAmountMicro: Long,
        gameData: String?,
    ): Result<CommitPaymentResponse> = (gopService as GoogleGopService).commitPayment(
        token,
        serverId,
        roleId,
        purchase,
        currency,
        region,
        priceAmountMicro,
        gameData
    )

}
