/*
 * Lifecycle owner already in the DESTROYED state once constructed.
 */
package com.ixtefen.sdk.android.lifecycle

import androidx.lifecycle.Lifecycle

class DestroyedActivityLifecycleOwner : ActivityLifecycleOwner(Lifecycle.State.DESTROYED)
