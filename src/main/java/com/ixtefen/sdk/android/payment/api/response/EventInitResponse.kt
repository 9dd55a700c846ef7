package com.ixtefen.sdk.android.payment.api.response

import com.google.gson.annotations.SerializedName

/**
 * The event transaction id is sent back as event_txn_id when the event payment is cancelled.
 */
class EventInitResponse : PaymentBaseResponse() {
    @SerializedName("event_txn_id")
    val eventTransactionId: String = ""
}
