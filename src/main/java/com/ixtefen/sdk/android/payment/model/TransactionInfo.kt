/*
 * Describes a committed payment: its transaction id, quantity, remaining days, rebate card, app
 * points, and the item's name and icon. It can be built directly or from a CommitPaymentResponse
 * plus a quantity the caller supplies. Equality and hashing cover all seven fields.
 */
package com.ixtefen.sdk.android.payment.model

import com.ixtefen.sdk.android.payment.api.response.CommitPaymentResponse

class TransactionInfo(
    val transactionId: String,
    val quantity: Int,
    val remainingDays: Int,
    val rebateId: Long,
    val appPoints: Int,
    val name: String,
    val icon: String,
) {
    /**
     * The quantity comes from the caller. The transaction id is taken from commitTxnId, and the
     * rebate id from rebateCardId.
     */
    constructor(
        quantity: Int,
        response: CommitPaymentResponse,
    ) : this(
        transactionId = response.commitTxnId,
        quantity = quantity,
        remainingDays = response.remainingDays,
        rebateId = response.rebateCardId,
        appPoints = response.appPointAmount,
        name = response.itemName,
        icon = response.itemIconUrl
    )

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires the exact same runtime class, and a null other fails here.
        if (javaClass != other?.javaClass) return false

        other as TransactionInfo

        if (transactionId != other.transactionId) return false
        if (quantity != other.quantity) return false
        if (remainingDays != other.remainingDays) return false
        if (rebateId != other.rebateId) return false
        if (appPoints != other.appPoints) return false
        if (name != other.name) return false
        if (icon != other.icon) return false

        return true
    }

    override fun hashCode(): Int {
        // Uses a 31-multiplier hash over the same seven fields that equals compares, so equal
        // objects hash alike. The Int fields are added as they are, and the Long rebateId goes
        // through its own hashCode.
        var result = transactionId.hashCode()
        result = 31 * result + quantity
        result = 31 * result + remainingDays
        result = 31 * result + rebateId.hashCode()
        result = 31 * result + appPoints
        result = 31 * result + name.hashCode()
        result = 31 * result + icon.hashCode()
        return result
    }
}
