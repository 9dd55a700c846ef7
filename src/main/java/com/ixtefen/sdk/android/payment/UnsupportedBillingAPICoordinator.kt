/*
 * Implements BillingAPICoordinator without doing any billing work: both overrides ignore their
 * arguments, so callers get a Result to handle rather than an exception.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.model.CommonError

/**
 * A place holder implementation of [BillingAPICoordinator].
 *
 * All methods always return [CommonError.UNSUPPORTED_OPERATION] as failures
 */
class UnsupportedBillingAPICoordinator: BillingAPICoordinator() {
  override suspend fun queryProductDetailsWithType(
      type: Int, productIds: List<String>)
  : Result<String> =
      Result.Failure(CommonError.UNSUPPORTED_OPERATION)

  /**
   * The activity is never used, so no purchase screen appears and nothing is recorded for
   * accountId.
   */
  override suspend fun launchBillingFlow(
      activity: Activity,
      accountId: String,
      serverId: Long,
      roleId: Long,
      isOfferPersonalized: Boolean,
  ): Result<String> = Result.Failure(CommonError.UNSUPPORTED_OPERATION)
}
