package com.ixtefen.sdk.android.payment.model

import com.ixtefen.sdk.android.payment.api.response.EventInitResponse

/**
 * The event transaction started on the server; the purchase that follows carries its id.
 */
class EventInitResult(response: EventInitResponse) {
    val eventTransactionId: String = response.eventTransactionId
}
