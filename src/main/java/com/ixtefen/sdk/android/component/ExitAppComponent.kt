package com.ixtefen.sdk.android.component

/**
 * Lets an implementation take over how the SDK exits.
 */
fun interface ExitAppComponent {
    /**
     * Returns true if the implementation has handled the exit.
     */
    fun exitSdk(): Boolean
}
