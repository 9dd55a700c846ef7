package com.ixtefen.sdk.android.activity

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.fragment.app.Fragment
import java.util.concurrent.atomic.AtomicInteger

/**
 * A [ActivityResultCaller] that starts activities with
 * [ActivityResultRegistry.register].
 * It guarantees that the request code of contract is unique to avoid conflicts
 * between multiple [ActivityResultCaller].
 */
class ActivityResultCallerCompat(
    private val registryOwnerProvider: () -> ActivityResultRegistryOwner
) : ActivityResultCaller {
    constructor(activity: ComponentActivity) : this({ activity })

    /**
     * The activity is looked up on every registration, so requireActivity() throws if the fragment
     * is not attached at that moment. The activity's registry is used, not the fragment's.
     */
    constructor(fragment: Fragment) : this({ fragment.requireActivity() })

    /**
     * The counter is shared by all instances and starts at 0, so keys run "msdk_activity_rq#0",
     * "msdk_activity_rq#1", and so on.
     */
    private companion object {
        val nextLocalRequestCode = AtomicInteger()
    }

    override fun <I : Any?, O : Any?> registerForActivityResult(
        contract: ActivityResultContract<I, O>,
        callback: ActivityResultCallback<O>
    ): ActivityResultLauncher<I> {
        val registry = registryOwnerProvider().activityResultRegistry
        return registerForActivityResult(contract, registry, callback)
    }

    override fun <I : Any?, O : Any?> registerForActivityResult(
        contract: ActivityResultContract<I, O>,
        registry: ActivityResultRegistry,
        callback: ActivityResultCallback<O>
    ): ActivityResultLauncher<I> {
        // The callback needs the launcher, but the launcher exists only after register() returns,
        // so a mutable holder bridges the two.
        val holder = LauncherHolder<I>()
        // The launcher unregisters itself after delivering the first result
        val launcher =
            registry.register(createUniqueRequestCode(), contract) { output ->
                callback.onActivityResult(output)
                holder.launcher?.unregister()
                // Clearing the holder means any later delivery skips unregister().
                holder.launcher = null
            }
        holder.launcher = launcher
        return launcher
    }

    private fun createUniqueRequestCode(): String {
        return "msdk_activity_rq#${nextLocalRequestCode.getAndIncrement()}"
    }

    private class LauncherHolder<I> {
        var launcher: ActivityResultLauncher<I>? = null
    }
}
