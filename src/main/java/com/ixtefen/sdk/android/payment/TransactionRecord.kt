package com.ixtefen.sdk.android.payment

import android.app.Activity
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.whenDestroy
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.obtainActiveToken
import com.ixtefen.sdk.android.payment.model.PaymentEligibility
import com.ixtefen.sdk.android.payment.model.PaymentExtraInfo
import com.ixtefen.sdk.android.payment.model.TransactionInfo
import com.ixtefen.sdk.android.utils.SecurityUtils
import java.util.LinkedList
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TransactionRecord private constructor(private val paymentMediator: PaymentMediator) {
  companion object {
    fun create(mediator: PaymentMediator): TransactionRecord {
      return TransactionRecord(mediator)
    }
  }

  data class LastUserInfo(val serverId: String, val roleId: String)

  private val mutex = Mutex()
  /**
   * Starts as the pair "0", "0" until updateLastUserInfo stores real values, and is read and
   * written only while holding mutex.
   */
  private var lastUser: LastUserInfo = LastUserInfo("0", "0")

  /**
   * Built on first use; Kotlin's default lazy mode synchronizes that creation across threads.
   */
  private val transactionsManager: TransactionsManager by lazy {
    TransactionsManager()
  }

  fun latestTransaction(): Record? {
    return transactionsManager.latestTransactionRecord()
  }

  /**
   * Holds one transaction's data and the caller's callback. When the activity is destroyed, both
   * activity and callback are set to null, so a later notifyCallback does nothing and the Record
   * no longer keeps the activity reachable.
   */
  class Record(
      activity: Activity,
      val key: String,
      val itemId: String,
      val serverId: Long,
      val roleId: Long,
      private var callback: PaymentManager.PurchaseCallback?
  ) {
    var activity: Activity? = activity
    var paymentEligibility: PaymentEligibility? = null
    /**
     * Sent to the callback inside PaymentExtraInfo and written on the main thread by
     * updatePaymentStep.
     */
    private var paymentStep: Int = 0

    init {
      activity.whenDestroy {
        this.activity = null
        this.callback = null
      }
    }

    fun setPaymentEligibilityResponse(eligibility: PaymentEligibility) {
      paymentEligibility = eligibility
    }

    suspend fun updatePaymentStep(newVal: Int) {
      withContext(Dispatchers.Main) {
        paymentStep = newVal
      }
    }

    fun notifyCallback(result: Result<TransactionInfo>) {
      // Reports whatever eligibility and step are stored at call time; eligibility is null if
      // setPaymentEligibilityResponse was never called.
      callback?.onResult(result, PaymentExtraInfo(paymentEligibility, paymentStep))
    }
  }

  class TransactionsManager() {
    private val lock = ReentrantLock()

    /**
     * Kept in step with the map under the same lock; the last entry is the most recently set key.
     * Setting a key again moves it to the end.
     */
    private val transactionKeysInOrder: LinkedList<String> = LinkedList()
    private val transactions = hashMapOf<String, Record>()

    fun size() : Int = lock.withLock {
      transactions.size
    }

    fun get(key: String): Record? {
      return lock.withLock {
        transactions[key]
      }
    }

    /**
     * For example, after set A, set B, set A the order is B then A, so latestTransactionRecord
     * returns the Record most recently given for A.
     */
    fun set(key: String, record: Record): Record {
      lock.withLock {
        this.transactions[key] = record
        this.transactionKeysInOrder.remove(key)
        this.transactionKeysInOrder.add(key)
        return record
      }
    }

    fun remove(key: String): Record? {
      lock.withLock {
        this.transactionKeysInOrder.remove(key)
        return this.transactions.remove(key)
      }
    }

    fun latestTransactionRecord(): Record? {
      lock.withLock {
        return if (this.transactionKeysInOrder.isNotEmpty()) {
          this.transactions[this.transactionKeysInOrder.last()]
        } else {
          null
        }
      }
    }

    fun containsKey(key: String): Boolean {
      lock.withLock {
        return transactions.containsKey(key)
      }
    }
  }

  suspend fun beginPurchaseTransaction(
      activity: Activity,
      serverId: Long,
      roleId: Long,
      productId: String,
      callback: PaymentManager.PurchaseCallback
  ): Result<String> {
    // Key generation and storage run on the IO dispatcher, and only the logging step switches to
    // Main. On failure nothing is stored, and the failure Result is returned unchanged.
    return withContext(MSDKDispatchers.IO) {
      val result = generateObfuscatedAccountId()
      if (result is Result.Success) {
        val obfuscatedAccountId = result.data
        val record = Record(
            activity = activity,
            key = obfuscatedAccountId,
            itemId = productId,
            serverId = serverId,
            roleId = roleId,
            callback = callback)
        // The same user and package always give the same key, so starting a second purchase before
        // the first finishes replaces the first Record under that key.
        transactionsManager.set(obfuscatedAccountId, record)
        withContext(Dispatchers.Main) {
          launchPurchaseFlow(obfuscatedAccountId, activity)
        }
      }
      result
    }
  }

  /**
   * Does not suspend: the key is made and the Record stored on the calling thread, and the Record
   * is finished automatically when the activity is destroyed.
   */
  fun beginTopUpUITransaction(
      activity: Activity,
      serverId: Long,
      roleId: Long,
      productId: String,
      callback: PaymentManager.PurchaseCallback
  ): String {
    val transactionKey = generateTransactionKey()
    val record = Record(
        activity = activity,
        key = transactionKey,
        itemId = productId,
        serverId = serverId,
        roleId = roleId,
        callback = callback)
    transactionsManager.set(transactionKey, record)
    initActivityListener(transactionKey, activity)
    return transactionKey
  }

  fun getSize(): Int {
    return transactionsManager.size();
  }

  fun finishTransaction(key: String): Record? {
    val removedRecord = transactionsManager.remove(key)
    // The mediator is notified even when no Record existed for key, so this also runs for unknown
    // or already removed keys.
    paymentMediator.onTransactionFinish()
    return removedRecord
  }

  fun getPurchaseTransactionRecord(key:String): Record? {
    return transactionsManager.get(key)
  }

  fun generateObfuscatedAccountId(): Result<String> {
    val result = obtainActiveToken()
    return when (result) {
      is Result.Success -> {
        val uid = result.data.openId!!
        // The input depends only on the openId and the package name, so one user always maps to
        // one key within an app.
        val inputValue = "$uid${MSDK.application.packageName}"
        SecurityUtils.md5(inputValue)
      }
      is Result.Failure -> result
    }
  }

  private fun generateTransactionKey(): String {
    var id = UUID.randomUUID().toString()
    // In rare cases we might generate Transaction ID that we already have, ensure it is unique.
    while (transactionsManager.containsKey(id)) {
      id = UUID.randomUUID().toString()
    }

    return id
  }

  suspend fun updateLastUserInfo(serverId: Long, roleId: Long) {
    mutex.withLock {
      val newUserInfo = LastUserInfo(serverId.toString(), roleId.toString())
      // Logs and assigns only when serverId or roleId differs, comparing their string forms
      // through data class equality.
      if (lastUser != newUserInfo) {
        Logger.i("Updating last user info : $newUserInfo")
        lastUser = newUserInfo
      }
    }
  }

  suspend fun updatePaymentStep(key: String?, newVal: Int) {
    // A null or empty key, or one with no stored Record, is ignored.
    if (!key.isNullOrEmpty()) {
      getPurchaseTransactionRecord(key)?.updatePaymentStep(newVal)
    }
  }

  suspend fun getLastUserInfo(): LastUserInfo {
    return mutex.withLock {
      lastUser
    }
  }

  /**
   * Only logs, on the main thread, that the purchase record is stored; the mediator then starts
   * the billing flow itself through `billingService.purchase`.
   */
  private fun launchPurchaseFlow(key: String, activity: Activity) {
    Logger.i("launching purchase flow $key from ${activity.javaClass.simpleName}")
  }

  internal fun initActivityListener(key: String, activity: Activity) {
    activity.whenDestroy {
      // Removes the Record and notifies the mediator once the screen is destroyed, so a top-up
      // transaction ends with its activity.
      finishTransaction(key)
    }
  }
}
