/*
 * Callback contract for anti-addiction queries: a required result method plus an optional
 * time-limit hook.
 */
package com.ixtefen.sdk.android.user.identification

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.user.identification.model.AntiAddictionInfo

abstract class AntiAddictionCallback {

    abstract fun onResult(result: Result<AntiAddictionInfo>)

    /**
     * Empty by default, so subclasses override it only when they need it.
     */
    open fun onTimeLimitReached() {}
}
