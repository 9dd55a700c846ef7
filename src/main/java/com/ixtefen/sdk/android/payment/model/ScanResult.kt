/*
 * Holds the purchases a scan handled successfully and the consumptions that failed, compared by
 * value.
 */
package com.ixtefen.sdk.android.payment.model

import androidx.core.util.ObjectsCompat

class ScanResult(
    val succeedPurchases: List<PurchasedItemInfo>,
    val failedPurchases: List<ConsumptionFailure>
) {
    /**
     * Two results are equal only when both lists hold equal elements in the same order.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ScanResult) return false

        if (succeedPurchases != other.succeedPurchases) return false
        if (failedPurchases != other.failedPurchases) return false

        return true
    }

    override fun hashCode(): Int {
        return ObjectsCompat.hash(succeedPurchases, succeedPurchases)
    }
}
