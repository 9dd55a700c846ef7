package com.ixtefen.sdk.android.payment

import android.app.Activity
import com.ixtefen.sdk.android.Result
import kotlin.annotation.AnnotationTarget.FUNCTION
import kotlin.annotation.AnnotationTarget.LOCAL_VARIABLE
import kotlin.annotation.AnnotationTarget.PROPERTY
import kotlin.annotation.AnnotationTarget.VALUE_PARAMETER

/**
 * Base for billing back ends; the listener set here receives purchase updates for subclasses to
 * forward.
 */
abstract class BillingAPICoordinator {
    /**
     * Annotations indicating product types.
     */
    @Retention(AnnotationRetention.SOURCE)
    @Target(FUNCTION, PROPERTY, VALUE_PARAMETER, LOCAL_VARIABLE)
    annotation class ProductType {
        /**
         * Plain Int constants; with SOURCE retention the annotation only documents which values a
         * type parameter accepts.
         */
        companion object {
            const val IN_APP = 0
            const val SUBS = 1
        }
    }

    /**
     * Listener for purchases have been updated.
     */
    interface PurchasesUpdatedListener {
        /**
         * Called when a purchase has updated.
         *
         * @param responseCode Response code denoting success or failure.
         * @param productIds Id of purchases.
         */
        fun onPurchasesUpdated(responseCode: Int, productIds: List<String>)
    }

    /**
     * Nullable because setPurchasesUpdatedListener(null) clears it, so notifications need a safe
     * call.
     */
    protected var listener: PurchasesUpdatedListener? = null

    fun setPurchasesUpdatedListener(listener: PurchasesUpdatedListener?) {
        this.listener = listener
    }

    /**
     * Query product details.
     */
    abstract suspend fun queryProductDetailsWithType(
        @ProductType type: Int,
        productIds: List<String>
    ): Result<String>

    /**
     * Launch billing flow.
     */
    abstract suspend fun launchBillingFlow(
        activity: Activity,
        accountId: String,
        serverId: Long,
        roleId: Long,
        isOfferPersonalized: Boolean
    ): Result<String>
}
