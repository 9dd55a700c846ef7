/*
 * Builds its view in code, with a title header over a ListView. onCreate reads the transaction
 * key, title and params from the intent, asks PaymentManager for the channel list and shows the
 * denominations of the first channel. A tap starts a purchase with those params. Every ending goes
 * through deliver: missing params, a channel failure, a purchase result or the page closing. Its
 * delivered flag makes sure the mediator's transaction is finished and notified at most once.
 */
package com.ixtefen.sdk.android.payment.ui

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.parcelable
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.payment.PaymentManager
import com.ixtefen.sdk.android.payment.PaymentModuleRegistry
import com.ixtefen.sdk.android.payment.model.Denomination
import com.ixtefen.sdk.android.payment.model.PaymentInfoRequestParams
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.TransactionInfo

/**
 * The purchase page: lists the denominations of the first payment channel, buys the one tapped
 * and hands the outcome to the transaction it was opened for. Leaving the page without buying
 * reports USER_CANCELLED.
 */
class PaymentPageActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_TRANSACTION_KEY = "transaction_key"
        const val EXTRA_TITLE = "title"
        const val EXTRA_PARAMS = "params"
    }

    private lateinit var transactionKey: String
    private lateinit var params: PaymentInfoRequestParams
    private var items: List<Denomination> = emptyList()
    /**
     * Set while a purchase is running so that repeated taps don't start a second one; it is
     * cleared in the purchase callback.
     */
    private var purchasing = false
    /**
     * Guards deliver so the result is reported once, even though onDestroy calls deliver again
     * after a normal finish.
     */
    private var delivered = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        transactionKey = intent.getStringExtra(EXTRA_TRANSACTION_KEY).orEmpty()
        val requestParams = intent.parcelable<PaymentInfoRequestParams>(EXTRA_PARAMS)
        // Without params the page cannot load channels, so the failure is delivered and the page
        // closes before any view is set.
        if (requestParams == null) {
            deliver(Result.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage("no payment params")))
            return
        }
        params = requestParams
        title = intent.getStringExtra(EXTRA_TITLE).orEmpty()

        val header = TextView(this).apply { text = title }
        val list = ListView(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(header)
            addView(list)
        })
        list.setOnItemClickListener { _, _, position, _ -> purchase(items[position]) }

        PaymentManager.getChannelList(this, params) { result ->
            when (result) {
                is Result.Success -> {
                    // Only the first channel is shown, and with no channel the list stays empty.
                    // items must stay in step with the adapter because the click listener indexes
                    // it by position.
                    items = result.data.channels.firstOrNull()?.items.orEmpty()
                    list.adapter = ArrayAdapter(
                        this,
                        android.R.layout.simple_list_item_1,
                        items.map { "${it.name}  ${it.price}" },
                    )
                }
                is Result.Failure -> deliver(result)
            }
        }
    }

    private fun purchase(item: Denomination) {
        if (purchasing) return
        purchasing = true
        val purchaseParams = PurchaseRequestParams.Builder(item.itemId).build().newBuilder(params).build()
        PaymentManager.purchase(this, purchaseParams) { result, _ ->
            purchasing = false
            deliver(result)
        }
    }

    /**
     * Hands the outcome to the transaction once, then closes the page.
     */
    private fun deliver(result: Result<TransactionInfo>) {
        if (delivered) return
        delivered = true
        (PaymentModuleRegistry.getPaymentMediator() as? Result.Success)?.data
            ?.finishTransaction(transactionKey)
            ?.notifyCallback(result)
        // Skips finish when the activity is already finishing, as when deliver runs from
        // onDestroy.
        if (!isFinishing) finish()
    }

    override fun onDestroy() {
        // Only a real close reports cancellation, since a destroy for a configuration change is
        // not finishing. If a result was already delivered, the delivered flag makes this call do
        // nothing.
        if (isFinishing) {
            deliver(Result.Failure(CommonError.USER_CANCELLED))
        }
        super.onDestroy()
    }
}
