/*
 * Implements both registration overloads, with and without an explicit registry, so each throws
 * UnsupportedOperationException instead of returning a launcher.
 */
package com.ixtefen.sdk.android.activity

import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContract

/**
 * Stands where an [ActivityResultCaller] is required but none exists: any registration throws.
 */
class UnSupportedActivityResultCaller : ActivityResultCaller {
    override fun <I : Any?, O : Any?> registerForActivityResult(
        contract: ActivityResultContract<I, O>,
        callback: ActivityResultCallback<O>
    ): ActivityResultLauncher<I> {
        // The throw happens at registration, so no launcher is created and the callback is not
        // kept or called; a caller reaching this must catch the exception.
        throw UnsupportedOperationException("No activity result caller here")
    }

    override fun <I : Any?, O : Any?> registerForActivityResult(
        contract: ActivityResultContract<I, O>,
        registry: ActivityResultRegistry,
        callback: ActivityResultCallback<O>
    ): ActivityResultLauncher<I> {
        throw UnsupportedOperationException("No activity result caller here")
    }
}
