/*
 * Keeps one Play billing client connected on demand and closes it lazily.
 * awaitConnectedBillingClient cancels any pending shutdown, then drives the client to CONNECTED
 * within ten seconds by waiting, rebuilding or reconnecting. close only schedules endConnection
 * fifteen seconds later, so a request that arrives in that window reuses the open client. The
 * client, the pending close job and the last connection result are shared state, all changed on
 * the main dispatcher.
 */
package com.ixtefen.sdk.android.payment

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.log.Logger
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class BillingServiceConnection private constructor(
    private val onPurchaseUpdate: PurchasesUpdatedListener
) {

    internal var closeConnectionJob: Job? = null

    /**
     * Last startConnection result, kept so a timeout failure can report why connecting failed.
     */
    private var billingResult: BillingResult? = null

    /**
     * Replaced whenever the current client reports CLOSED.
     */
    internal var client = createBillingClient()

    private fun createBillingClient(): GoogleBillingClientAPI {
        Logger.i("creating new BillingClient instance")
        return AutoRetryBillingClient.create(onPurchaseUpdate)
    }

    internal suspend fun awaitConnectedBillingClient(): Result<GoogleBillingClientAPI> {
        return withContext(Dispatchers.Main.immediate) {
            // The whole wait is capped at 10 s; on timeout the failure carries the last billing
            // result, which may be null.
            withTimeoutOrNull(TimeUnit.SECONDS.toMillis(10)) {
                // Cancelled first, so a pending delayed close cannot end the client that is about
                // to be returned.
                cancelExistingConnectionTerminationJob()
                establishConnection()
                return@withTimeoutOrNull Result.Success(client)
            } ?: Result.Failure(PaymentError.CONNECT_BILLING_SERVICE_FAILED.withCauseMessage(billingResult.toString()))
        }
    }

    internal suspend fun establishConnection() {
        // Loops until connected, because a failed connect() returns without throwing and is simply
        // tried again.
        while (client.connectionState != BillingClient.ConnectionState.CONNECTED) {
            when (client.connectionState) {
                BillingClient.ConnectionState.CONNECTING -> {
                    delay(100)
                }
                BillingClient.ConnectionState.CLOSED -> {
                    // A closed client cannot reconnect, so a new instance takes its place.
                    client = createBillingClient()
                }
                else -> {
                    connect()
                }
            }
        }
    }

    private suspend fun connect() {
        Logger.i("establishing connection")
        // Five attempts in all: failures wait 500, 1000, 1500 and 2000 ms, and after the fifth
        // failure the method returns with no delay.
        var retryLeft = CONNECTION_RETRY_COUNT - 1
        billingResult = client.startConnection()
        while (billingResult?.responseCode != BillingClient.BillingResponseCode.OK) {
            billingResult?.debugMessage?.takeIf { it.isNotEmpty() }?.let {
                Logger.i(it)
            }
            if (retryLeft > 0) {
                delay(500L * (CONNECTION_RETRY_COUNT - retryLeft))
            }
            retryLeft--
            if (retryLeft < 0) {
                return
            }
            billingResult = client.startConnection()
        }
    }

    /**
     * Schedule a connection termination after 15s, if new connection is established within this time, the previous
     * termination job will be canceled.
     */
    fun close() {
        // Only one delayed close is kept; a call made while one is pending does nothing.
        GlobalScope.launch(Dispatchers.Main.immediate) {
            if (closeConnectionJob?.isActive == true) {
                return@launch
            }
            closeConnectionJob = launch(Dispatchers.Main.immediate) {
                delay(TimeUnit.SECONDS.toMillis(15))
                Logger.i("terminating connection ${closeConnectionJob?.toString() ?: ""}")
                client.endConnection()
                // Cleared so that a later close() can schedule a new termination.
                closeConnectionJob = null
            }
            Logger.i("trigger delayed billing connection termination ${closeConnectionJob?.toString() ?: ""}")
        }
    }

    /**
     * Triggered by creating new connection
     */
    internal fun cancelExistingConnectionTerminationJob() {
        // Clearing the field lets the next close() schedule a fresh termination.
        closeConnectionJob?.let { job ->
            job.cancel()
            closeConnectionJob = null
            Logger.i("cancel delayed connection terminate action $job")
        }
    }

    companion object {
        private const val CONNECTION_RETRY_COUNT = 5

        fun create(onPurchaseUpdate: PurchasesUpdatedListener): BillingServiceConnection {
            return BillingServiceConnection(onPurchaseUpdate)
        }
    }
}
