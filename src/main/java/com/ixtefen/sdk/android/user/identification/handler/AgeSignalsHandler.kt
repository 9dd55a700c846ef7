/*
 * Adds to the identification handler contract one method that takes a caller-supplied
 * AgeRangeResult.
 */
package com.ixtefen.sdk.android.user.identification.handler

import com.ixtefen.sdk.android.user.identification.model.AgeRangeResult

internal interface AgeSignalsHandler : UserIdentificationHandler {
    fun setFakeAgeRangeResult(result: AgeRangeResult)
}
